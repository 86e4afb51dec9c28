package com.drabelor.lookup.ui

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.drabelor.lookup.AppTest
import com.drabelor.lookup.stubs.EnginesStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J13-J15: the own translation engines, set up in Settings and used by the popup's translation. */
@RunWith(RobolectricTestRunner::class)
class TranslationJobsTest : AppTest() {
    private val passage = "猫が好きです。毎日一緒に遊びます。"
    private val stub get() = System.getProperty("lookup.server")!!

    /** LookupActivity opened on [passage] by another app's text action. */
    private fun popup() = Robolectric.buildActivity(LookupActivity::class.java,
        Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, passage)
            .setClass(app, LookupActivity::class.java)).setup().also { compose.waitForIdle() }

    /** The Translation settings with the own engine [engine] chosen (DeepL, the first, when null). */
    private fun ownEngine(engine: String?) {
        launchMain(LookupActivity.notebookIntent(app, MainTab.Settings, SettingsSection.Translation, null))
        node("Your own translation service").performClick()
        engine?.let { node(it).performClick() }
    }

    private fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text).performScrollTo()

    private fun awaitText(text: String) =
        waitFor { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun deepLWithAKeyTranslatesThePassageAndTheKeyCheckShowsItsUsage() {
        ownEngine(null)
        node("Save key").assertIsNotEnabled()
        node("DeepL API key").performTextInput(EnginesStub.KEY)
        node("Check key").performClick()
        awaitText("Key works. 0 of 500,000 characters used.")
        node("Save key").performClick()
        awaitText("A key is saved")
        assertEquals("deepl" to EnginesStub.KEY, app.settings.translationEngine.value to app.settings.deepLKey)

        popup()
        awaitText("[EN-US] $passage")
        compose.onNodeWithText("Translate").performClick()
        compose.onNodeWithText("[EN-US] $passage").assertDoesNotExist()
    }

    @Test
    fun aRejectedKeyShowsTheErrorAndTheWayToSettings() {
        app.settings.deepLKey = "wrong-key"
        app.settings.setTranslationEngine("deepl")
        val popup = popup()
        awaitText("The translation service did not accept the key.")
        compose.onNodeWithText("Settings").performClick()
        val opened = shadowOf(popup.get()).nextStartedActivity
        assertEquals(SettingsSection.Translation.name, opened.getStringExtra(MainActivity.EXTRA_SETTINGS_SECTION))
    }

    @Test
    fun anOpenAiCompatibleServerListsItsModelsAndTranslates() {
        ownEngine("OpenAI-compatible server")
        node("Server address").performTextInput(stub)
        node("API key").performTextInput(EnginesStub.KEY)
        node("List models").performClick()
        awaitText("stub-small")
        node("stub-large").performClick()
        node("Save").performClick()
        awaitText("Saved.")

        popup()
        awaitText("[stub-large] $passage")
    }

    @Test
    fun anthropicSettingsAreCheckedAndTranslate() {
        ownEngine("Anthropic")
        node("Anthropic server address").performTextReplacement(stub)
        node("Model").performTextReplacement("stub-small")
        node("Anthropic API key").performTextInput(EnginesStub.KEY)
        node("Check").performClick()
        awaitText("Works with stub-small.")
        node("Save").performClick()

        popup()
        awaitText("[stub-small] $passage")
    }
}
