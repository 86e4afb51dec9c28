/*
 * Exercises translation from Settings through to the lookup popup, plus the signed-in account's AI
 * features and problem reports. `ownEngine` opens the Translation settings on one engine. `popup`
 * starts `LookupActivity` as another app's text action would. `awaitText` polls the screen for a
 * substring. Requests go to the server named by the `lookup.server` property, and the tests expect
 * its results to be the input prefixed with a bracketed tag, such as a target language or model.
 * Account results, feedback and reports are read back from `AccountStub`, whose counters some
 * tests set before signing in.
 */
package com.drabelor.lookup.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.drabelor.lookup.AppTest
import com.drabelor.lookup.account.signInByEmail
import com.drabelor.lookup.stubs.AccountStub
import com.drabelor.lookup.stubs.EnginesStub
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The own translation engines, set up in Settings and used by the popup's translation;
 * Notebook AI's translation and explanation for a signed-in account; a lookup report.
 */
@RunWith(RobolectricTestRunner::class)
class TranslationJobsTest : AppTest() {
    /**
     * Two sentences; translations of it are expected back with a bracketed prefix, such as
     * "[EN-US] " followed by this text.
     */
    private val passage = "猫が好きです。毎日一緒に遊びます。"
    /**
     * Read on each use; the `!!` fails when the property is unset.
     */
    private val stub get() = System.getProperty("lookup.server")!!

    /** LookupActivity opened on [passage] by another app's text action. */
    private fun popup(text: String = passage) = Robolectric.buildActivity(LookupActivity::class.java,
        Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text)
            .setClass(app, LookupActivity::class.java)).setup().also { compose.waitForIdle() }

    /** The Translation settings with the own engine [engine] chosen (DeepL, the first, when null). */
    private fun ownEngine(engine: String?) {
        // Opens the main activity at the Translation section of Settings.
        launchMain(LookupActivity.notebookIntent(app, MainTab.Settings, SettingsSection.Translation, null))
        node("Your own translation service").performClick()
        // With null, the first engine, which is already chosen, stays selected.
        engine?.let { node(it).performClick() }
    }

    /**
     * Needs a single node with exactly this text, and scrolls it into view before returning it.
     */
    private fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text).performScrollTo()

    private fun awaitText(text: String) =
        waitFor { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The compose rule runs effects on an unconfined test dispatcher, so the code after a dialog's
     * `withContext(Dispatchers.IO)` goes on on a worker thread rather than the main one; its toast
     * needs a looper there.
     */
    private fun loopersOnWorkerThreads() = runBlocking {
        // The latch holds every coroutine until all 200 have started, so each sits on its own IO
        // thread at the same time and prepares that thread's looper.
        val all = CountDownLatch(WORKERS)
        repeat(WORKERS) {
            // The limit lets all 200 coroutines run at once, which the latch needs to release
            // them.
            launch(Dispatchers.IO.limitedParallelism(WORKERS)) {
                // `Looper.prepare` throws on a thread that already has a looper, so it is called
                // only where none exists.
                if (Looper.myLooper() == null) Looper.prepare()
                all.countDown()
                all.await()
            }
        }
    }

    /**
     * Expects exactly one saved entry; missing notes read as empty.
     */
    private fun notes() = app.notebook.listEntries().single().notes.orEmpty()

    @Test
    fun deepLWithAKeyTranslatesThePassageAndTheKeyCheckShowsItsUsage() {
        ownEngine(null)
        // "Save key" stays disabled until a key is typed.
        node("Save key").assertIsNotEnabled()
        node("DeepL API key").performTextInput(EnginesStub.KEY)
        node("Check key").performClick()
        awaitText("Key works. 0 of 500,000 characters used.")
        node("Save key").performClick()
        awaitText("A key is saved")
        // Saving stores both the engine's id and the key.
        assertEquals("deepl" to EnginesStub.KEY, app.settings.translationEngine.value to app.settings.deepLKey)

        popup()
        // Translation is on by default, so the popup translates as it opens; "Translate" then
        // turns it off and the translation goes away.
        awaitText("[EN-US] $passage")
        compose.onNodeWithText("Translate").performClick()
        compose.onNodeWithText("[EN-US] $passage").assertDoesNotExist()
    }

    @Test
    fun aRejectedKeyShowsTheErrorAndTheWayToSettings() {
        // The key and engine are set directly, without going through Settings.
        app.settings.deepLKey = "wrong-key"
        app.settings.setTranslationEngine("deepl")
        val popup = popup()
        awaitText("The translation service did not accept the key.")
        compose.onNodeWithText("Settings").performClick()
        val opened = shadowOf(popup.get()).nextStartedActivity
        // The error's "Settings" button opens the main activity at the Translation section.
        assertEquals(SettingsSection.Translation.name, opened.getStringExtra(MainActivity.EXTRA_SETTINGS_SECTION))
    }

    @Test
    fun anOpenAiCompatibleServerListsItsModelsAndTranslates() {
        ownEngine("OpenAI-compatible server")
        node("Server address").performTextInput("http://203.0.113.7:8080/v1")
        // A plain http address to another machine only triggers a warning; it is replaced by the
        // test server's address below.
        awaitText("This address is plain http to another machine: the API key and your texts go to it unencrypted.")
        node("Server address").performTextReplacement(stub)
        node("API key").performTextInput(EnginesStub.KEY)
        node("List models").performClick()
        awaitText("stub-small")
        // The model is picked from the listed ones, and translations then carry its name.
        node("stub-large").performClick()
        node("Save").performClick()
        awaitText("Saved.")

        // With translation off by default, the toggle asks for it.
        app.settings.setTranslateByDefault(false)
        popup()
        compose.onNodeWithText("Translate").performClick()
        // The toggle turns translation on for this popup, and the result is tagged with the chosen
        // model.
        awaitText("[stub-large] $passage")
    }

    @Test
    fun anthropicSettingsAreCheckedAndTranslate() {
        ownEngine("Anthropic")
        node("Anthropic server address").performTextReplacement(stub)
        node("Model").performTextReplacement("stub-small")
        node("Anthropic API key").performTextInput(EnginesStub.KEY)
        node("Check").performClick()
        // "Check" reports the model it reached.
        awaitText("Works with stub-small.")
        node("Save").performClick()
        awaitText("Saved.")

        popup()
        // The saved model tags the popup's translation.
        awaitText("[stub-small] $passage")
    }

    @Test
    fun theSettingsChecksShowWhatTheServerRefused() {
        ownEngine(null)
        node("DeepL API key").performTextInput("my key")
        node("Save key").performClick()
        // Saving checks the key first and refuses one the server rejects.
        awaitText("That key was not accepted.")
        node("Check key").performClick()
        awaitText("The translation service did not accept the key.")

        node("OpenAI-compatible server").performClick()
        node("Server address").performTextInput(stub)
        node("API key").performTextInput("wrong")
        node("List models").performClick()
        // A rejected key gives the same message on the OpenAI-compatible engine's model list.
        awaitText("The translation service did not accept the key.")

        node("Anthropic").performClick()
        node("Anthropic server address").performTextReplacement(stub)
        node("Model").performTextReplacement("claude-x")
        node("Anthropic API key").performTextInput(EnginesStub.KEY)
        node("Check").performClick()
        // An unknown model gives a different message than a rejected key.
        awaitText("The translation server or model was not found.")
    }

    @Test
    fun notebookAiTranslatesAndExplainsAndTheExplanationGoesIntoTheSavedWordsNotesAndBack() {
        // Signing in makes the account's AI translate and explain; its results are tagged "[en]".
        app.account.signInByEmail("ai@example.com")
        installDictionary()
        launchMain()
        compose.onNodeWithText("Text to look up").performTextInput("本を食べる")
        awaitText("[en] 本を食べる")
        compose.onNodeWithContentDescription("Save").performScrollTo().performClick()
        // Saving from the main screen's lookup adds the one entry that `notes` reads.
        waitFor { app.notebook.listEntries().size == 1 }
        node("Explain").performClick()
        awaitText("[en] 本 (ほん): book")

        compose.onNodeWithContentDescription("Add to note").performScrollTo().performClick()
        // "Add to note" copies the explanation into the saved entry's notes.
        waitFor { notes().contains("[en] 本 (ほん): book") }
        compose.onAllNodesWithContentDescription("Saved")[0].performScrollTo().performClick()
        // Tapping the first "Saved" control takes that text out of the notes again.
        waitFor { notes().isEmpty() }

        compose.onAllNodesWithContentDescription("Wrong").onLast().performScrollTo().performClick()
        node("Tell us more").performClick()
        compose.onNodeWithText("Unnatural").performClick()
        // Limiting the search to the dialog keeps another "Send feedback" out of the match.
        compose.onNode(hasText("Send feedback") and hasAnyAncestor(isDialog())).performClick()
        awaitText("Thanks for your feedback.")
        val vote = AccountStub.feedback.last()
        // The feedback's snapshot names the word that was explained, "本".
        assertEquals(listOf("explanation", "down", "unnatural", "本"),
            listOf(vote.getString("kind"), vote.getString("verdict"), vote.getString("reason"), vote.getJSONObject("snapshot").getString("word")))
    }

    @Test
    fun outOfCreditsOffersToGetCredits() {
        // Zero applies only to the sign-in below; the counter is put back to 20 right after.
        AccountStub.startingCredits = 0
        app.account.signInByEmail("spent@example.com")
        AccountStub.startingCredits = 20
        val popup = popup()
        awaitText("Get credits")
        compose.onNodeWithText("Get credits").performClick()
        // "Get credits" starts `CreditsActivity` from the popup.
        assertEquals(CreditsActivity::class.java.name, shadowOf(popup.get()).nextStartedActivity.component?.className)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the report captures the popup's window
    fun aLookupReportWithThePartsChosenAndAnImageReachesTheServer() {
        app.account.signInByEmail("report@example.com")
        installDictionary()
        val popup = popup("本を食べる")
        awaitText("[en] 本を食べる")
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Report a problem").performClick()
        // The report form lists what is sent along with it.
        awaitText("Sent with the report")
        compose.onNodeWithText("What went wrong?").performTextInput("The reading is missing.")
        // Tapping "Results" changes which parts go with the report; the snapshot checked at the
        // end has no "scan".
        compose.onNodeWithText("Results").performClick()
        compose.onNodeWithText("Add image").performClick()
        compose.onNodeWithText("Choose image").performClick()
        val picked = File(app.cacheDir, "picked.jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // Peeks at the picker's intent without taking it off the queue, then answers it with the
        // JPEG's Uri.
        val pick = shadowOf(popup.get()).peekNextStartedActivityForResult()
        shadowOf(popup.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        awaitText("Image 1")
        // Must run before "Send", whose toast is shown off the main thread.
        loopersOnWorkerThreads()
        compose.onNodeWithText("Send").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Report sent. Thank you." }

        val report = AccountStub.reports.single()
        val snapshot = report.getJSONObject("snapshot")
        // Expects two images although only one was picked by hand.
        assertEquals("The reading is missing." to 2, report.getString("description") to report.getJSONArray("images").length())
        assertEquals("本を食べる" to "[en] 本を食べる",
            snapshot.getJSONObject("passage").getString("text") to snapshot.getJSONObject("translation").getString("text"))
        assertEquals(false, snapshot.has("scan"))
    }
}

/**
 * The number of IO worker threads that `loopersOnWorkerThreads` holds at once and gives a looper.
 */
private const val WORKERS = 200
