/*
 * Opens a downloaded SQLite gloss pack read-only and serves per-sense glosses for batches of entry
 * ids. open is the only way to build an instance: it checks that the pack_meta and sense_gloss
 * tables exist, reads the metadata through readInfo, and turns any failure into a not-pack
 * DictionaryFileException after closing the database. glosses queries sense_gloss in chunks and
 * decodes each row's JSON gloss array with parseGlosses. The caller owns the returned handle, and
 * closing it closes the database.
 */
package com.drabelor.lookup.dictionary

import android.database.sqlite.SQLiteDatabase
import com.drabelor.lookup.R
import java.io.File
import org.json.JSONArray
import org.json.JSONTokener

/**
 * A read-only handle on a downloaded gloss pack (gloss-<language>.pack): a SQLite file holding
 * the glosses for one language.
 */
class GlossPackFile private constructor(
    private val db: SQLiteDatabase,
    val info: GlossPackInfo,
) : AutoCloseable {

    /**
     * The pack's glosses for [entryIds]: entry id -> sense index -> gloss for that sense.
     * Entries the pack has no glosses for are absent.
     */
    fun glosses(entryIds: Collection<String>): Map<String, Map<Int, PackSense>> {
        // An empty id collection returns without running any query.
        if (entryIds.isEmpty()) return emptyMap()
        // The result map follows the order in which the cursor returns rows, not the order of
        // entryIds.
        val result = LinkedHashMap<String, MutableMap<Int, PackSense>>()
        // Chunked to stay under SQLite's bind-parameter limit for large candidate sets.
        entryIds.chunked(500).forEach { chunk ->
            db.rawQuery(
                "SELECT entry_id, sense_index, glosses, reviewed FROM sense_gloss " +
                    "WHERE entry_id IN (${chunk.joinToString(",") { "?" }})",
                chunk.toTypedArray(),
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // If two rows share an entry and sense index, the later row replaces the
                    // earlier one. Any nonzero reviewed value counts as reviewed.
                    result.getOrPut(cursor.getString(0)) { mutableMapOf() }[cursor.getInt(1)] =
                        PackSense(parseGlosses(cursor.getString(2)), reviewed = cursor.getInt(3) != 0)
                }
            }
        }
        return result
    }

    override fun close() = db.close()

    companion object {
        private val requiredTables = setOf("pack_meta", "sense_gloss")

        /**
         * Opens and validates [file] as a gloss pack.
         *
         * @throws DictionaryFileException (`dictionary_error_not_pack`) when the file is not a
         * readable gloss-pack SQLite database with the expected pack_meta/sense_gloss schema.
         */
        fun open(file: File): GlossPackFile {
            val db = try {
                SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            } catch (e: Exception) {
                // Any exception from opening is reported as the same not-pack error, so callers
                // see a single failure kind.
                throw DictionaryFileException(R.string.dictionary_error_not_pack)
            }
            try {
                val tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use { cursor ->
                    buildSet {
                        while (cursor.moveToNext()) add(cursor.getString(0))
                    }
                }
                // Only the presence of the tables is checked here, so a pack may contain extra
                // tables.
                if (!tables.containsAll(requiredTables)) {
                    throw DictionaryFileException(R.string.dictionary_error_not_pack)
                }
                val info = readInfo(db) ?: throw DictionaryFileException(R.string.dictionary_error_not_pack)
                return GlossPackFile(db, info)
            } catch (e: Exception) {
                // Every failure after the open closes the database first. Not-pack errors raised
                // in this block are rethrown unchanged, and any other error, such as a failing
                // metadata query, is mapped to the same not-pack error.
                db.close()
                if (e is DictionaryFileException) throw e
                throw DictionaryFileException(R.string.dictionary_error_not_pack)
            }
        }

        private fun readInfo(db: SQLiteDatabase): GlossPackInfo? {
            val meta = db.rawQuery("SELECT key, value FROM pack_meta", null).use { cursor ->
                buildMap {
                    // If a key appears more than once, the last row read wins.
                    while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1))
                }
            }
            // Values may be stored as JSON string literals; those are unquoted.
            fun text(key: String) = meta[key]?.trim()?.let { raw ->
                val decoded = if (raw.startsWith("\"")) {
                    // A value such as "\"fr\"" decodes to fr. If decoding fails or does not yield
                    // a string, decoded stays null and the raw text is kept with its quotes.
                    runCatching { JSONTokener(raw).nextValue() as? String }.getOrNull()
                } else {
                    null
                }
                decoded ?: raw
            }?.trim()?.takeIf { it.isNotEmpty() }
            // language is required: a missing or blank value makes readInfo return null, which
            // open rejects. The other keys fall back to alternate spellings or defaults, and
            // non-numeric counts become null.
            return GlossPackInfo(
                language = text("language") ?: return null,
                version = text("version").orEmpty(),
                source = text("source") ?: text("language").orEmpty(),
                licence = text("licence") ?: text("license").orEmpty(),
                licenceUrl = text("licence_url") ?: text("license_url")
                    ?: "https://www.edrdg.org/edrdg/licence.html",
                attribution = text("attribution")
                    ?: "JMdict Japanese-Multilingual Dictionary, Electronic Dictionary Research and Development Group, used under CC BY-SA 4.0.",
                builtAgainst = text("built_against"),
                entryCount = text("entry_count")?.toIntOrNull(),
                reviewedEntries = text("reviewed_entries")?.toIntOrNull(),
            )
        }

        private fun parseGlosses(json: String?): List<String> {
            // A null or blank column yields no glosses, and malformed JSON also yields an empty
            // list instead of failing the whole lookup.
            if (json.isNullOrBlank()) return emptyList()
            return runCatching {
                val array = JSONArray(json)
                (0 until array.length()).mapNotNull { array.optString(it) }
            }.getOrDefault(emptyList())
        }
    }
}
