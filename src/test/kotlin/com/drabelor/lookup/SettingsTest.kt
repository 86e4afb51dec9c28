/*
 * Checks that Settings refuses or trims API keys, keeps them out of the "settings" shared
 * preferences, and gives them back only after loadSecrets. A second Settings on the same
 * application shows what lasts to the next start. It also checks that an OpenAI key stays tied to
 * its host and that the chosen engine is kept apart from the own engine.
 */
package com.drabelor.lookup

import android.app.Application
import android.content.Context
import com.drabelor.lookup.translation.DeepLEnglishVariant
import com.drabelor.lookup.translation.OpenAiPromptFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun keysAreKeptApartFromTheSettingsAndReadBackAtTheNextStart() {
        val settings = Settings(app)
        // A key with a space inside is refused, so nothing is stored and hasDeepLKey stays false.
        assertThrows(IllegalArgumentException::class.java) { settings.deepLKey = "two words" }
        assertEquals(false, settings.hasDeepLKey())
        // The spaces around the key are trimmed, so it reads back as "abc:fx".
        settings.deepLKey = " abc:fx "
        settings.setDeepLEnglishVariant(DeepLEnglishVariant.EN_GB)
        // The asserts below expect the chat completions URL to come back as its "/v1" base and the
        // temperature 0.256 as 0.26.
        settings.saveOpenAi("http://127.0.0.1:8080/v1/chat/completions", "m", OpenAiPromptFormat.SAKURA, "", 0.256, "sk-1")

        val next = Settings(app)
        // A new instance shows an empty key until loadSecrets is called.
        assertEquals("", next.deepL.value.apiKey)
        next.loadSecrets()
        assertEquals("abc:fx" to DeepLEnglishVariant.EN_GB, next.deepL.value.let { it.apiKey to it.englishVariant })
        assertEquals("http://127.0.0.1:8080/v1", next.openAi.value.options.baseUrl)
        assertEquals(OpenAiPromptFormat.SAKURA to 0.26, next.openAi.value.options.let { it.promptFormat to it.temperature })
        // No stored preference value holds either key's text, so the keys are kept outside these
        // preferences.
        assertEquals(false, app.getSharedPreferences("settings", Context.MODE_PRIVATE).all.values.any { "abc" in it.toString() || "sk-1" in it.toString() })

        // The saved key stays with its server: a new path keeps it, a new host drops it.
        next.saveOpenAi("http://127.0.0.1:8080/api", "m", OpenAiPromptFormat.GENERIC, "", null, null)
        assertEquals("sk-1", next.openAi.value.options.apiKey)
        next.saveOpenAi("http://localhost:9000", "m", OpenAiPromptFormat.GENERIC, "", null, null)
        assertEquals("", Settings(app).apply { loadSecrets() }.openAi.value.options.apiKey)
        // Unlike the loopback OpenAI URLs above, this Anthropic host with a key is refused
        // outright.
        assertThrows(IllegalArgumentException::class.java) { next.saveAnthropic("http://example.com", "", "key") }
    }

    @Test
    fun theEngineChoiceKeepsTheOwnEngineApartFromNotebookAi() {
        val settings = Settings(app)
        // Defaults on a first start: no engine chosen, and "deepl" as the own engine.
        assertEquals(null to "deepl", settings.translationEngine.value to settings.ownTranslationEngine.value)
        settings.setTranslationEngine("anthropic")
        settings.setTranslationEngine("notebook-ai")
        // The asserts show that notebook-ai and the unknown name leave the own engine at
        // anthropic, and the unknown name leaves notebook-ai chosen.
        settings.setTranslationEngine("no-such-engine")
        val next = Settings(app)
        assertEquals("notebook-ai" to "anthropic", next.translationEngine.value to next.ownTranslationEngine.value)
    }
}
