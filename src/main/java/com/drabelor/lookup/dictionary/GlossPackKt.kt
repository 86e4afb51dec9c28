package com.drabelor.lookup.dictionary

import java.io.File
import java.util.concurrent.CancellationException

/**
 * Catalogue of downloadable gloss packs, keyed by dictionary language tag.
 */
val PACK_DOWNLOADS: Map<String, PackDownload> = mapOf(
    "zh-Hans" to PackDownload(
        language = "zh-Hans",
        urls = listOf(
            "https://download.vocab-notebook.example/dictionaries/zh-Hans/2026-10-13/zh-Hans.pack.json.gz",
        ),
        size = 4_524_290L,
        sha256 = "dc21174e97970cda1afe5fbbe5071998551e84080e387bb45097792334701dd9",
    ),
)

/**
 * Runs [attempt] against each of [urls] in order: the first success wins, and a failure moves
 * on to the next URL. Cancellation is never treated as a failure from which to retry elsewhere.
 */
internal suspend fun <T> firstThatWorks(urls: List<String>, attempt: suspend (String) -> T): T {
    // With no URLs there would be no error to rethrow.
    require(urls.isNotEmpty())
    var lastError: Exception? = null
    for (url in urls) {
        try {
            return attempt(url)
        } catch (cancellation: CancellationException) {
            // This must come before the generic catch, which would otherwise swallow cancellation
            // and move on to the next URL.
            throw cancellation
        } catch (error: Exception) {
            lastError = error
        }
    }
    // This is non-null because every pass either returned or recorded an error. Only the last
    // failure is reported.
    throw lastError!!
}

/** Where the gloss pack for [language] lives once installed. */
internal fun packFile(directory: File, language: String): File =
    File(directory, glossPackFileName(language))

/** The on-disk gloss pack file name for [language]. */
internal fun glossPackFileName(language: String): String = "gloss-$language.pack"

/** The entry with per-sense glosses from [language] attached; unchanged when there are none. */
internal fun JmdictEntry.withGlosses(language: String, glosses: Map<Int, List<String>>): JmdictEntry {
    // With no glosses, the same instance is returned without copying.
    if (glosses.isEmpty()) return this
    val resolved = senses.map { sense ->
        val senseGlosses = glosses[sense.index].orEmpty().filter { it.isNotEmpty() }
        // Senses with no glosses, or only empty strings, stay as they are. Otherwise this
        // language's glosses are replaced.
        if (senseGlosses.isEmpty()) sense
        else sense.copy(glossesByLanguage = sense.glossesByLanguage + (language to senseGlosses))
    }
    return copy(senses = resolved)
}
