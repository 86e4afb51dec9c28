/*
 * Checks the translator against stub engines: choosing the engine from settings, turning engine
 * failures into reasons, caching and the length limit, and the context drawn from earlier
 * passages. Each engine reads its options through a lambda, so a settings change made after
 * construction is seen on the next call. The translator asks its selector for an engine on each
 * call. onUsed appends the engine id after a success or "failed" after an error, and the tests
 * compare that list.
 */
package com.drabelor.lookup.translation

import android.app.Application
import com.drabelor.lookup.Settings
import com.drabelor.lookup.account.accountService
import com.drabelor.lookup.account.signInByEmail
import com.drabelor.lookup.stubs.EnginesStub
import com.drabelor.lookup.stubs.StubServer
import com.drabelor.lookup.translation.TranslationException.Reason
import com.drabelor.lookup.translation.TranslationLanguage.EN
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TranslatorTest {
    private val server = StubServer.start().install()
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings(app).apply { loadSecrets() }
    private val account = accountService(app, settings)
    /**
     * Kept as a field so the caching test can read its usage counter.
     */
    private val deepL = DeepLEngine({ settings.deepL.value.options })
    private val openAi = OpenAiCompatibleEngine({ settings.openAi.value.options })
    private val anthropic = AnthropicEngine({ settings.anthropic.value.options })
    private val notebookAi = NotebookAiEngine(account) { settings.aiLevel.value }
    private val used = mutableListOf<String>()

    // As the app joins them: the engine the settings pick, counted on each use.
    private val translator = Translator(onUsed = { engine, ok -> used += if (ok) engine else "failed" }) {
        when (settings.translationEngine.value) {
            "notebook-ai" -> notebookAi
            "openai-compatible" -> openAi
            "anthropic" -> anthropic
            else -> deepL
        }
    }

    @After fun stop() = server.close()

    private fun translate(text: String) = runBlocking { translator.translate(text, EN) }

    /**
     * Returns the thrown TranslationException so its reason, status and detail can be checked.
     */
    private fun failure(text: String) = assertThrows(TranslationException::class.java) { translate(text) }

    @Test
    fun translatesAPassageWithTheEngineTheSettingsPick() {
        settings.deepLKey = EnginesStub.KEY
        settings.saveOpenAi(server.url, "stub-small", OpenAiPromptFormat.GENERIC, "", null, EnginesStub.KEY)
        settings.saveAnthropic(server.url, "stub-large", EnginesStub.KEY)
        account.signInByEmail("yui@example.com")
        settings.setAiLevel("advanced")

        val engines = listOf("deepl", "openai-compatible", "anthropic", "notebook-ai")
        val answers = engines.map {
            settings.setTranslationEngine(it)
            // Each engine reports ready here because its key, endpoint or signed-in account was
            // set above.
            assertEquals(true, translator.isReady)
            translate("猫が好き")
        }
        // The stubs echo the passage behind a tag: the target language for deepl, the model name
        // for the two configured engines and the language code for notebook-ai.
        assertEquals(listOf("[EN-US] 猫が好き", "[stub-small] 猫が好き", "[stub-large] 猫が好き", "[en] 猫が好き"), answers)
        assertEquals(engines, used)
        // The advanced level costs two credits.
        assertEquals(18, account.status().credits?.free)
    }

    @Test
    fun aFailingKeyOrServerShowsTheCodesError() {
        settings.deepLKey = "not-the-key"
        val rejected = failure("猫")
        // A wrong key fails with the server's status and message carried into the exception.
        assertEquals(Triple(Reason.KEY_REJECTED, 403, "Wrong key"), Triple(rejected.reason, rejected.status, rejected.detail))

        settings.setTranslationEngine("anthropic")
        // With no key saved for this engine the call fails; once a key is saved, the unknown model
        // comes back as NOT_FOUND with the model in the detail.
        assertEquals(Reason.NO_KEY, failure("猫").reason)
        settings.saveAnthropic(server.url, "claude-x", EnginesStub.KEY)
        assertEquals(Reason.NOT_FOUND to "model: claude-x", failure("猫").let { it.reason to it.detail })

        settings.setTranslationEngine("openai-compatible")
        // Not ready because no endpoint was saved for it in this test.
        assertEquals(false, translator.isReady)
        settings.saveOpenAi("http://127.0.0.1:1/v1", "stub-small", OpenAiPromptFormat.GENERIC, "", null, null)
        // Nothing answers at the saved address, so the call fails as NETWORK.
        assertEquals(Reason.NETWORK, failure("猫").reason)

        settings.setTranslationEngine("notebook-ai")
        assertEquals(false, translator.isReady)
        // Four failed translate calls, one per failure above; the isReady checks do not count as
        // uses.
        assertEquals(List(4) { "failed" }, used)
    }

    @Test
    fun cachesTranslationsAndSendsNoPassageOverTheLimit() = runBlocking {
        settings.deepLKey = EnginesStub.KEY + ":fx"
        translate("猫が好き")
        translate("猫が好き ")
        assertEquals(Reason.TOO_LONG, failure("猫".repeat(2001)).reason)
        // The second call was answered from the cache, and the long one never left.
        assertEquals(DeepLUsage(4, 500_000), deepL.usage())
    }

    @Test
    fun aPassageGoesOutWithTheCollectionsEarlierPassagesOrThePagesLinesAsContext() {
        // PassageHistory keeps passages per collection; record returns a handle that withdraw uses
        // to drop that passage.
        val history = PassageHistory()
        history.record("inbox", "一")
        val edited = history.record("inbox", "二")
        history.record("book", "三")
        history.record("inbox", "四")
        history.withdraw(edited)
        // For 四 in inbox only 一 remains: 二 was withdrawn, 三 belongs to another collection and 四 is
        // the passage itself.
        assertEquals(listOf("一"), history.contextFor("inbox", "四", null))
        // Without a collection there is no history to draw on.
        assertEquals(emptyList<String>(), history.contextFor(null, "四", null))
        // Given page lines take the place of history: here the one earlier line is returned, and
        // in the next case, with none listed, the lines after the passage on the page.
        assertEquals(listOf("a"), history.contextFor("inbox", "b", PageLines(listOf("a"), listOf("a", "b", "c"))))
        assertEquals(listOf("b", "c"), history.contextFor("inbox", "a", PageLines(emptyList(), listOf("a", "b", "c"))))
    }
}
