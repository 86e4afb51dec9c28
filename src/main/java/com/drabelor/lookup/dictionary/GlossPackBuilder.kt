/*
 * Converts an exported JSON gloss pack into a new SQLite file and returns the pack's metadata.
 * build reads the header fields first, deletes any file already at out, and creates two tables. It
 * then inserts one sense_gloss row per entry id and sense index inside a single transaction,
 * followed by pack_meta rows for the header values that are not empty. The returned GlossPackInfo
 * carries the same values that were written to pack_meta.
 */
package com.drabelor.lookup.dictionary

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.drabelor.lookup.R
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Builds a translation GlossPack from its exported JSON. Writes rows into the
 *  SQLite file in a single transaction. */
object GlossPackBuilder {

    fun build(
        json: JSONObject,
        out: File,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): GlossPackInfo {
        val language = json.optString("language").trim()
        // A blank or missing language aborts before the output file is touched, so any existing
        // file at out is left in place.
        if (language.isEmpty()) throw DictionaryFileException(R.string.dictionary_error_pack_language)
        val entries = json.optJSONObject("entries") ?: JSONObject()
        val reviewedArr = json.optJSONArray("reviewed")
        // reviewed holds entry ids, and each listed id marks every sense of that entry as
        // reviewed.
        val reviewed: Set<String> = if (reviewedArr != null)
            (0 until reviewedArr.length()).mapNotNullTo(mutableSetOf()) { i -> reviewedArr.optString(i) }
        else emptySet()

        val version = json.optString("version").trim()
        val source = json.optString("source").trim().ifEmpty { language }
        val licence = json.optString("licence").trim()
        val licenceUrl = json.optString("licence_url").trim()
            .ifEmpty { "https://www.edrdg.org/edrdg/licence.html" }
        val attribution = json.optString("attribution").trim().ifEmpty {
            "JMdict Japanese-Multilingual Dictionary, Electronic Dictionary Research and " +
                "Development Group, used under CC BY-SA 4.0."
        }
        val builtAgainst = json.optString("built_against").trim().ifEmpty { null }
        val entryCount = entries.length()
        // A reviewed_entries number in the JSON wins; without it the size of the reviewed list is
        // used, so a list of three ids gives 3.
        val reviewedEntries = json.optInt("reviewed_entries", reviewed.size)
        val pack = GlossPackInfo(
            language, version, source, licence, licenceUrl, attribution,
            builtAgainst, entryCount, reviewedEntries,
        )

        // Deleting first makes the CREATE TABLE statements run against an empty database, so
        // building twice to the same path does not fail on existing tables.
        out.delete()
        val db = SQLiteDatabase.openOrCreateDatabase(out, null)
        try {
            // Setting journal_mode returns a result row, so it goes through rawQuery and the
            // cursor is stepped. Journaling and syncing can be off because a half-written file is
            // deleted by the next build anyway.
            db.rawQuery("PRAGMA journal_mode = OFF", null).use { it.moveToFirst() }
            db.execSQL("PRAGMA synchronous = OFF")
            db.execSQL(
                "CREATE TABLE pack_meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)",
            )
            db.execSQL(
                "CREATE TABLE sense_gloss (entry_id TEXT NOT NULL, sense_index INTEGER NOT NULL, " +
                    "glosses TEXT NOT NULL, reviewed INTEGER NOT NULL DEFAULT 0, " +
                    "PRIMARY KEY (entry_id, sense_index))",
            )
            // One transaction avoids a commit per row. If anything throws, endTransaction runs
            // without setTransactionSuccessful and every insert is rolled back.
            db.beginTransaction()
            try {
                val ins = db.compileStatement(
                    "INSERT INTO sense_gloss (entry_id, sense_index, glosses, reviewed) " +
                        "VALUES (?, ?, ?, ?)",
                )
                val total = entries.length()
                var done = 0
                val keys = entries.keys()
                while (keys.hasNext()) {
                    val id = keys.next()
                    val perId = entries.optJSONObject(id) ?: continue
                    val reviewedFlag = if (id in reviewed) 1L else 0L
                    val senseIdxKeys = perId.keys()
                    while (senseIdxKeys.hasNext()) {
                        val senseIdx = senseIdxKeys.next()
                        val arr = perId.optJSONArray(senseIdx) ?: continue
                        // The glosses are stored as one JSON array string per sense, with each
                        // item taken through optString.
                        val glossesArr = JSONArray().apply {
                            for (j in 0 until arr.length()) put(arr.optString(j))
                        }
                        ins.clearBindings()
                        ins.bindString(1, id)
                        // Sense indexes arrive as JSON object keys, which are strings, so a key
                        // that is not an integer, such as "a", is skipped.
                        val idxLong = senseIdx.toLongOrNull() ?: continue
                        ins.bindLong(2, idxLong)
                        ins.bindString(3, glossesArr.toString())
                        ins.bindLong(4, reviewedFlag)
                        ins.executeInsert()
                    }
                    // With 3000 ids, onProgress fires at 1024, 2048 and 3000.
                    done++
                    if (done % 1024 == 0 || done == total) {
                        onProgress(done, total)
                    }
                }
                val metaIns = db.compileStatement(
                    "INSERT INTO pack_meta (key, value) VALUES (?, ?)",
                )
                metaIns.buildMeta("language", pack.language)
                metaIns.buildMeta("version", pack.version)
                metaIns.buildMeta("source", pack.source)
                metaIns.buildMeta("licence", pack.licence)
                metaIns.buildMeta("licence_url", pack.licenceUrl)
                metaIns.buildMeta("attribution", pack.attribution)
                metaIns.buildMeta("built_against", pack.builtAgainst)
                metaIns.buildMeta("entry_count", entryCount.toString())
                metaIns.buildMeta("reviewed_entries", pack.reviewedEntries?.toString())
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } finally {
            db.close()
        }
        return pack
    }

    /**
     * Null or empty values write no row, so readers see a missing key rather than an empty one;
     * for example, an unset built_against leaves no built_against row.
     */
    private fun SQLiteStatement.buildMeta(key: String, value: String?) {
        if (value.isNullOrEmpty()) return
        clearBindings()
        bindString(1, key); bindString(2, value)
        executeInsert()
    }
}
