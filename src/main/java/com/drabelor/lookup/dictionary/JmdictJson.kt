/*
 * Turns headwords, readings and senses into JSON array strings and parses those strings back, so
 * each part of an entry can be stored as one text value. Each serializer writes the keys its
 * matching parser reads. The parsers give defaults for missing keys (empty lists, false, the
 * element's position), so partial or older JSON still loads. Malformed JSON, or an array element
 * that is not an object, makes JSONArray or getJSONObject throw instead of being skipped.
 */
package com.drabelor.lookup.dictionary

import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal JSON (de)serialization for the parts of an entry, built on
 * hand-rolled JSONArray/JSONObject.
 */
object JmdictJson {
    /**
     * Empty strings are dropped, so a list holding "" does not survive a round trip, and the
     * result can be shorter than the array.
     */
    private fun JSONArray.strings(): List<String> = (0 until length()).mapNotNull { optString(it).takeIf { s -> s.isNotEmpty() } }

    /**
     * Shared by every serializer so that string lists are always written as JSON arrays, which
     * strings() reads back.
     */
    private fun List<String>.toJsonArray(): JSONArray {
        val arr = JSONArray()
        forEach { arr.put(it) }
        return arr
    }

    /**
     * Produces one object per headword with the keys "text" and "priorities"; parseHeadwords reads
     * the same keys back.
     */
    fun headwords(values: List<JmdictHeadword>): String =
        JSONArray()
            .apply {
                values.forEach {
                    put(
                        JSONObject()
                            .put("text", it.text)
                            .put("priorities", it.priorities.toJsonArray()),
                    )
                }
            }.toString()

    /**
     * Writes "noKanji" as a JSON boolean, which parseReadings reads back with optBoolean.
     */
    fun readings(values: List<JmdictReading>): String =
        JSONArray()
            .apply {
                values.forEach {
                    put(
                        JSONObject()
                            .put("text", it.text)
                            .put("restrictions", it.restrictions.toJsonArray())
                            .put("noKanji", it.noKanji)
                            .put("priorities", it.priorities.toJsonArray()),
                    )
                }
            }.toString()

    /**
     * Glosses are nested as an object keyed by language code, so a sense with eng→[dog] and
     * ger→[Hund] keeps both lists.
     */
    fun senses(values: List<JmdictSense>): String =
        JSONArray()
            .apply {
                values.forEach {
                    val glossesByLanguage =
                        JSONObject().apply {
                            // Keys follow the map's own iteration order; a language with an empty
                            // list is still written as a key.
                            it.glossesByLanguage.forEach { (language, glosses) -> put(language, glosses.toJsonArray()) }
                        }
                    put(
                        JSONObject()
                            .put("index", it.index)
                            .put("glossesByLanguage", glossesByLanguage)
                            .put("pos", it.pos.toJsonArray())
                            .put("fields", it.fields.toJsonArray())
                            .put("misc", it.misc.toJsonArray())
                            .put("headwordRestrictions", it.headwordRestrictions.toJsonArray())
                            .put("readingRestrictions", it.readingRestrictions.toJsonArray()),
                    )
                }
            }.toString()

    /**
     * A missing "text" key becomes an empty string here rather than an error.
     */
    fun parseHeadwords(json: String): List<JmdictHeadword> = JSONArray(json).let { arr ->
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            JmdictHeadword(o.optString("text"), o.optJSONArray("priorities")?.strings() ?: emptyList())
        }
    }

    fun parseReadings(json: String): List<JmdictReading> = JSONArray(json).let { arr ->
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            JmdictReading(
                text = o.optString("text"),
                restrictions = o.optJSONArray("restrictions")?.strings() ?: emptyList(),
                noKanji = o.optBoolean("noKanji", false),
                priorities = o.optJSONArray("priorities")?.strings() ?: emptyList(),
            )
        }
    }

    /**
     * Reads the nested per-language gloss object first and uses the older flat layout only when
     * that yields nothing.
     */
    fun parseSenses(json: String): List<JmdictSense> = JSONArray(json).let { arr ->
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val glossesByLanguage = mutableMapOf<String, List<String>>()
            o.optJSONObject("glossesByLanguage")?.let { map ->
                map.keys().forEach { language -> glossesByLanguage[language] = map.optJSONArray(language)?.strings() ?: emptyList() }
            }
            // Runs only when the per-language object is missing or has no keys; a language key
            // with an empty array still counts, so
            // {"glossesByLanguage":{"eng":[]},"glosses":["dog"]} keeps the empty English list.
            if (glossesByLanguage.isEmpty()) {
                // Fall back to a flat glosses array, taken as English.
                o.optJSONArray("glosses")?.strings()?.takeIf { it.isNotEmpty() }?.let { glossesByLanguage["eng"] = it }
            }
            // A missing "index" falls back to the array position, so the third sense without one
            // gets index 2.
            JmdictSense(
                index = o.optInt("index", i),
                glossesByLanguage = glossesByLanguage,
                pos = o.optJSONArray("pos")?.strings() ?: emptyList(),
                fields = o.optJSONArray("fields")?.strings() ?: emptyList(),
                misc = o.optJSONArray("misc")?.strings() ?: emptyList(),
                headwordRestrictions = o.optJSONArray("headwordRestrictions")?.strings() ?: emptyList(),
                readingRestrictions = o.optJSONArray("readingRestrictions")?.strings() ?: emptyList(),
            )
        }
    }
}
