/*
 * Runs dictionary install, lookup, the recent-lookup history and saving through MainActivity and
 * LookupActivity against the app's stub dictionary. Robolectric does not run
 * DictionaryInstallService on its own. runInstallService therefore builds it from the start
 * request the app made and calls onStartCommand. The install shows progress as a foreground
 * notification and its result as notification 5 and on screen. Lookups start from typed text,
 * PROCESS_TEXT, ACTION_SEND or the clipboard, and tests wait on text because results arrive later.
 */
package com.drabelor.lookup.ui

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.drabelor.lookup.AppTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class LookupJobsTest : AppTest() {
    /**
     * Waits until any node shows the text, exactly or as a substring when asked.
     */
    private fun shows(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun typeLookup(text: String) {
        compose.onNodeWithText("Text to look up").performTextInput(text)
    }

    /** The install service the app asked to start, run as the system would run it (its work waits for the main looper). */
    private fun runInstallService(): DictionaryInstallService {
        // Takes started services until the install service, skipping others the app started; first
        // throws if there is none.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == DictionaryInstallService::class.java.name }
        // create does not deliver the start intent, so onStartCommand is called with it directly.
        return Robolectric.buildService(DictionaryInstallService::class.java, started).create().get()
            .also { it.onStartCommand(started, 0, 1) }
    }

    private fun notificationText(id: Int): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun theDictionaryDownloadRunsThroughTheInstallServiceAndShowsItsResult() {
        // Granted so the service may post its notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launchMain()
        shows("Install a dictionary to look up words.")
        // The Dictionary button, told apart from other nodes with that text by its button role.
        compose.onNode(hasText("Dictionary") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        compose.onNodeWithText("No dictionary is installed.").assertExists()
        compose.onNodeWithText("Download dictionary", substring = true).performClick()
        val service = runInstallService()
        // The foreground notification shows progress while installing; the result comes as a
        // separate notification.
        val progress = shadowOf(service).lastForegroundNotification
        assertEquals("Installing the dictionary", progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        waitFor { notificationText(5) != null }
        assertEquals("The dictionary is installed.", notificationText(5))
        waitFor { shadowOf(service).isStoppedBySelf }
        // The main screen then describes the installed dictionary with its entry count.
        shows("JMdict, 5 entries, downloaded", substring = true)
    }

    @Test
    fun aFileThatIsNotJmdictShowsTheCodesError() {
        val main = launchMain(Intent().putExtra(MainActivity.EXTRA_TAB, "Settings").putExtra(MainActivity.EXTRA_SETTINGS_SECTION, "Dictionary"))
        val page = File(app.cacheDir, "page.xml").apply { writeText("<html><body>not a dictionary</body></html>") }
        compose.onNodeWithText("More options").performClick()
        val activity = shadowOf(main.get())
        // Answers the file picker with an HTML file; the install service fails and reports the
        // error in the UI and in the notification.
        activity.receiveResult(activity.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(page)))
        runInstallService()
        shows("The file holds no dictionary entries.")
        waitFor { notificationText(5) != null }
        assertEquals("The file holds no dictionary entries.", notificationText(5))
        // The failed install leaves no dictionary installed.
        compose.onNodeWithText("No dictionary is installed.").assertExists()
    }

    @Test
    fun aConjugatedWordTypedOnTheLookupTabShowsItsDictionaryFormInTheGlossLanguage() {
        app.settings.setGlossLanguage("ger")
        // The gloss language is set before downloading, and the test waits for the installed info.
        app.dictionary.download("ger")
        waitFor { app.dictionary.status.value.info != null }
        launchMain()
        typeLookup("食べた")
        shows("essen")
        // The conjugated 食べた resolves to 食べる, shown by the headword's content description.
        compose.onNodeWithContentDescription("食べる, たべる").assertExists()
        compose.onNodeWithContentDescription("Clear").performClick()
        typeLookup("ねこ")
        // For ねこ the message names ね.
        shows("No dictionary entry for ね.")
    }

    @Test
    fun recentLookupsAreListedReopenedPinnedRemovedAndCleared() {
        installDictionary()
        launchMain()
        // Each lookup is cleared so the next starts from an empty field, which leaves both in the
        // recent list.
        for (word in listOf("飲んだ", "食べた")) {
            typeLookup(word)
            shows("Tap the word again to clear $word")
            compose.onNodeWithContentDescription("Clear").performClick()
        }
        shows("Recent")
        // Tapping a recent entry runs its lookup again.
        compose.onNodeWithText("飲んだ", substring = true).performClick()
        shows("to drink; to swallow", substring = true)
        compose.onNodeWithContentDescription("Clear").performClick()
        recentAction("飲んだ", "Pin")
        compose.onNodeWithContentDescription("Pinned").assertExists()
        // The screen's Clear asks first; the dialog's own Clear, found through its dialog
        // ancestor, confirms.
        compose.onNodeWithText("Clear").performClick()
        compose.onNodeWithText("Clear recent lookups?").assertExists()
        compose.onNode(hasText("Clear") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("食べた", substring = true).assertDoesNotExist()
        // The pinned 飲んだ survives clearing; only 食べた is removed.
        assertEquals(listOf("飲んだ"), app.lookupHistory.entries.value.map { it.passage })
        recentAction("飲んだ", "Remove")
        // Removing the last entry hides the Recent heading.
        compose.onNodeWithText("Recent").assertDoesNotExist()
        assertEquals(emptyList<Any>(), app.lookupHistory.entries.value)
    }

    private fun recentAction(passage: String, label: String) {
        // The row is the node that holds the passage and carries custom actions; Pin and Remove
        // are called by their labels.
        val row = compose.onNode(hasAnyDescendant(hasText(passage, substring = true)) and SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions))
        // Custom actions run on the UI thread, then waitForIdle lets the list recompose.
        compose.runOnUiThread { row.fetchSemanticsNode().config[SemanticsActions.CustomActions].first { it.label == label }.action() }
        compose.waitForIdle()
    }

    @Test
    fun textSentByAnotherAppOpensThePopupAtItsFirstWordAndClearLeavesItEmpty() {
        installDictionary()
        val popup = Robolectric.buildActivity(
            LookupActivity::class.java,
            Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "「飲んだ」"),
        ).setup()
        shows("to drink; to swallow", substring = true)
        compose.onNodeWithContentDescription("飲む, のむ").assertExists()
        compose.onNodeWithContentDescription("Clear").performClick()
        shows("Text to look up")
        // Clear empties the popup without closing it.
        assertFalse(popup.get().isFinishing)
    }

    @Test
    fun textSharedWithSendOpensThePopup() {
        installDictionary()
        Robolectric.buildActivity(
            LookupActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "高くない"),
        ).setup()
        shows("high; tall", substring = true)
    }

    @Test
    fun lookUpCopiedUsesTheClipboard() {
        installDictionary()
        // The clipboard holds 食べた before the popup opens without any text.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "食べた"))
        Robolectric.buildActivity(LookupActivity::class.java).setup()
        compose.onNodeWithText("Look up copied text").performClick()
        shows("to eat", substring = true)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a picked image is decoded
    fun aSenseSavedFromThePopupGoesToTheCurrentCollectionWithThePickedImage() {
        installDictionary()
        val popup = Robolectric.buildActivity(
            LookupActivity::class.java,
            Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "食べた"),
        ).setup()
        shows("to eat", substring = true)
        // Saves the first sense; the entry lands in the inbox collection with the dictionary
        // headword.
        compose.onAllNodesWithContentDescription("Save").onFirst().performClick()
        waitFor { app.notebook.listEntries("inbox").size == 1 }
        assertEquals("食べる", app.notebook.listEntries("inbox").single().dictionaryHeadword)
        // Tapping Saved removes the entry again.
        compose.onNodeWithContentDescription("Saved").performClick()
        waitFor { app.notebook.listEntries("inbox").isEmpty() }

        compose.onNodeWithContentDescription("Choose collection").performClick()
        compose.onNodeWithText("New collection").performClick()
        // The name field is the text field inside the dialog.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Reading")
        compose.onNodeWithText("Create").performClick()
        shows("Reading")
        val reading = app.notebook.listCollections().single { it.name == "Reading" }
        // A new collection becomes the current one, so the next save goes there.
        assertEquals(reading.id, app.settings.currentCollectionId.value)
        compose.onAllNodesWithContentDescription("Save").onFirst().performClick()
        waitFor { app.notebook.listEntries(reading.id).size == 1 }

        val picked = File(app.cacheDir, "page.png")
        // A plain 40 by 30 PNG is enough as the picked image.
        picked.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText("Attach screenshot").performClick()
        compose.onNodeWithText("Choose image").performClick()
        val activity = shadowOf(popup.get())
        activity.receiveResult(activity.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The image is stored and linked to the one saved entry in Reading.
        waitFor { app.notebook.listEntries(reading.id).single().screenshot != null }
        assertTrue(app.screenshots.exists(app.notebook.listEntries(reading.id).single().screenshot!!))
    }
}
