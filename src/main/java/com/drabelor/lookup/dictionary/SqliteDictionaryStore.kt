/*
 * Answers dictionary queries from an open SQLite database, plus an optional list of gloss pack
 * files. lookupRows turns search terms into matching lookup rows, and entries loads full entries
 * by id, parsing their JSON columns. packGlosses hands the request to the first pack whose
 * language matches. Both database queries bind their input in batches of 500.
 */
package com.drabelor.lookup.dictionary

import android.database.sqlite.SQLiteDatabase

/**
 * [DictionaryStore] backed by an open dictionary SQLite database.
 */
class SqliteDictionaryStore(
    private val db: SQLiteDatabase,
    private val packs: List<GlossPackFile> = emptyList(),
) : DictionaryStore {

    /**
     * Only the first pack with a matching language is consulted; with no match the result is an
     * empty map.
     */
    override fun packGlosses(language: String, ids: Collection<String>): Map<String, Map<Int, PackSense>> =
        packs.firstOrNull { it.info.language == language }?.glosses(ids) ?: emptyMap()

    override fun lookupRows(terms: Collection<String>): List<LookupRow> {
        if (terms.isEmpty()) return emptyList()
        val out = ArrayList<LookupRow>()
        // Batching keeps each IN list within SQLite's bound-parameter limit, but the ORDER BY
        // sorts each batch only: 600 terms give two queries, and the second batch's rows follow
        // the first's regardless of priority.
        terms.chunked(500).forEach { chunk ->
            val ph = chunk.joinToString(",") { "?" }
            db.rawQuery(
                "SELECT term, entry_id, variant_type, variant, reading, priority " +
                        "FROM dictionary_lookup WHERE term IN ($ph) " +
                        "ORDER BY priority DESC, variant_type ASC, entry_id",
                chunk.toTypedArray(),
            ).use { c ->
                while (c.moveToNext()) {
                    // Columns are read by position, so they must follow the SELECT list's order.
                    out.add(LookupRow(c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getInt(5)))
                }
            }
        }
        return out
    }

    override fun entries(ids: Collection<String>): Map<String, JmdictEntry> {
        if (ids.isEmpty()) return emptyMap()
        // Ids with no row are simply absent from the map.
        val map = LinkedHashMap<String, JmdictEntry>()
        ids.chunked(500).forEach { chunk ->
            val ph = chunk.joinToString(",") { "?" }
            db.rawQuery(
                "SELECT entry_id, headwords_json, readings_json, senses_json " +
                        "FROM dictionary_entries WHERE entry_id IN ($ph)",
                chunk.toTypedArray(),
            ).use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    map[id] = JmdictEntry(
                        id = id,
                        headwords = JmdictJson.parseHeadwords(c.getString(1)),
                        readings = JmdictJson.parseReadings(c.getString(2)),
                        senses = JmdictJson.parseSenses(c.getString(3)),
                    )
                }
            }
        }
        return map
    }
}
