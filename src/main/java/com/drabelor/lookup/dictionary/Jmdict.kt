package com.drabelor.lookup.dictionary

const val JMDICT_SOURCE_URL_ENGLISH = "https://www.edrdg.org/pub/Nihongo/JMdict_e.gz"
const val JMDICT_SOURCE_URL_ALL_LANGUAGES = "https://www.edrdg.org/pub/Nihongo/JMdict.gz"
const val JMDICT_ATTRIBUTION =
    "JMdict Japanese-Multilingual Dictionary, Electronic Dictionary Research and Development Group, " +
        "used under CC BY-SA 4.0."
const val JMDICT_LICENSE_URL = "https://www.edrdg.org/edrdg/licence.html"

/** Dictionary gloss language codes. */
val DICTIONARY_GLOSS_LANGUAGES = listOf("eng", "ger", "dut", "hun", "rus", "spa", "fre", "slv", "swe", "zh-Hans")

/**
 * Lookup rows for one JMdict entry: each headword plus its compatible
 * readings (kana-only readings are keyed by the reading itself). Restricted
 * readings are honored — a reading is not a key for a headword it doesn't
 * apply to.
 */
fun lookupRowsFor(entry: JmdictEntry): List<LookupRow> {
    val rows = mutableListOf<LookupRow>()
    // Prefer the first reading usable with this headword. Otherwise fall back to the first reading
    // of any kind, or an empty string when the entry has no readings.
    entry.headwords.forEach { headword ->
        val compatibleReading = entry.readings.firstOrNull { reading ->
            !reading.noKanji &&
                (reading.restrictions.isEmpty() || headword.text in reading.restrictions)
        }
        // Any priority marker ranks the row 2; no markers rank it 0.
        rows += LookupRow(
            headword.text,
            entry.id,
            "headword",
            headword.text,
            compatibleReading?.text ?: entry.readings.firstOrNull()?.text ?: "",
            if (headword.priorities.isNotEmpty()) 2 else 0,
        )
    }
    entry.readings.forEach { reading ->
        val priority = if (reading.priorities.isNotEmpty()) 2 else 0
        // An entry with no headwords also takes the kana-only branch, so its readings still get
        // rows.
        if (!reading.noKanji && entry.headwords.isNotEmpty()) {
            // A restriction list naming no headword of this entry yields no row at all for this
            // reading.
            val usableWith = if (reading.restrictions.isNotEmpty()) {
                entry.headwords.filter { it.text in reading.restrictions }
            } else {
                entry.headwords
            }
            usableWith.forEach { headword ->
                rows += LookupRow(reading.text, entry.id, "reading", headword.text, reading.text, priority)
            }
        } else {
            // kana-only: the reading is the only key and its own surface
            rows += LookupRow(reading.text, entry.id, "reading", reading.text, reading.text, priority)
        }
    }
    return rows
}

/**
 * Preferred glosses for a target language, with English as the fallback.
 * Returns the glosses plus the language actually used.
 */
fun selectGlosses(glossesByLanguage: Map<String, List<String>>, targetLanguage: String): Pair<List<String>, String> {
    // An empty list for the target counts as missing. The English fallback may itself be empty,
    // and "eng" is still reported.
    val target = glossesByLanguage[targetLanguage].orEmpty()
    if (target.isNotEmpty()) return target to targetLanguage
    val fallback = glossesByLanguage["eng"].orEmpty()
    return fallback to "eng"
}
