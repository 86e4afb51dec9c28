/*
 * Builds a fresh dictionary index database in the table layout that DictionaryIndexFile.open
 * checks for. The lifecycle is fixed: the constructor deletes any existing file, creates the
 * tables and opens one transaction, add is called per entry, finish writes the metadata, and close
 * ends the transaction. Only a completed finish makes close commit the data and keep the file;
 * otherwise close rolls back and deletes it. Gloss languages seen across all added senses
 * accumulate in a set that finish stores.
 */
package com.drabelor.lookup.dictionary

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class DictionaryIndexWriter(private val file: File) : AutoCloseable {
    private val db: SQLiteDatabase
    private val insertEntry: SQLiteStatement
    private val insertLookup: SQLiteStatement
    /**
     * Seeded with eng so it is always listed first; a linked set keeps first-seen order and drops
     * repeats.
     */
    private val languages = linkedSetOf("eng")
    private var finished = false

    init {
        file.delete()
        db = SQLiteDatabase.openOrCreateDatabase(file, null)
        db.rawQuery("PRAGMA journal_mode = OFF", null).use { it.moveToFirst() }
        db.execSQL("PRAGMA synchronous = OFF")
        db.execSQL("CREATE TABLE dictionary_meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        db.execSQL("CREATE TABLE dictionary_entries (entry_id TEXT PRIMARY KEY, headwords_json TEXT NOT NULL, readings_json TEXT NOT NULL, senses_json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE dictionary_lookup (term TEXT NOT NULL, entry_id TEXT NOT NULL, variant_type TEXT NOT NULL, variant TEXT NOT NULL, reading TEXT NOT NULL, priority INTEGER NOT NULL DEFAULT 0)")
        // This single transaction spans every add and finish call until close ends it.
        db.beginTransaction()
        // Both inserts are compiled once and rebound for every row.
        insertEntry = db.compileStatement("INSERT INTO dictionary_entries (entry_id, headwords_json, readings_json, senses_json) VALUES (?, ?, ?, ?)")
        insertLookup = db.compileStatement("INSERT INTO dictionary_lookup (term, entry_id, variant_type, variant, reading, priority) VALUES (?, ?, ?, ?, ?, ?)")
    }

    fun add(entry: JmdictEntry) {
        entry.senses.forEach { sense -> languages += sense.glossesByLanguage.keys }
        insertEntry.bindString(1, entry.id)
        insertEntry.bindString(2, JmdictJson.headwords(entry.headwords))
        insertEntry.bindString(3, JmdictJson.readings(entry.readings))
        insertEntry.bindString(4, JmdictJson.senses(entry.senses))
        insertEntry.executeInsert()
        // Each lookup row overwrites all six bindings, so no value leaks from the previous row.
        lookupRowsFor(entry).forEach { row ->
            insertLookup.bindString(1, row.term)
            insertLookup.bindString(2, row.entryId)
            insertLookup.bindString(3, row.variantType)
            insertLookup.bindString(4, row.variant)
            insertLookup.bindString(5, row.reading)
            insertLookup.bindLong(6, row.priority.toLong())
            insertLookup.executeInsert()
        }
    }

    fun finish(
        sourceUrl: String,
        sourceSha256: String,
        retrievedAt: String,
        entryCount: Int,
        tagLabels: Map<String, String> = emptyMap()
    ) {
        // The index is created after all bulk inserts; within one term, rows sort highest priority
        // first, then by entry_id.
        db.execSQL("CREATE INDEX idx_dictionary_lookup_term ON dictionary_lookup(term, priority DESC, entry_id)")
        val notices = listOf(
            "JMdict Japanese-Multilingual Dictionary, Electronic Dictionary Research and Development Group, used under CC BY-SA 4.0.",
            "Source snapshot: $sourceUrl",
            "License: https://www.edrdg.org/edrdg/licence.html",
            "This application stores a transformed local index; JMdict copyright remains with EDRDG and its contributors."
        )
        // Values are stored as JSON text, with strings quoted, the count bare and the lists as
        // arrays, so parseValue can decode them. For example, an entryCount of 0 is stored as 0
        // and read back as null.
        val meta = linkedMapOf(
            "source_url" to JSONObject.quote(sourceUrl),
            "license_url" to JSONObject.quote("https://www.edrdg.org/edrdg/licence.html"),
            "attribution" to JSONObject.quote("JMdict Japanese-Multilingual Dictionary, Electronic Dictionary Research and Development Group, used under CC BY-SA 4.0."),
            "retrieved_at" to JSONObject.quote(retrievedAt),
            "source_sha256" to JSONObject.quote(sourceSha256),
            "entry_count" to entryCount.toString(),
            "gloss_languages" to JSONArray(languages.toList()).toString(),
            "notices" to JSONArray(notices).toString()
        )
        // When no labels are written, readInfo falls back to an empty map.
        if (tagLabels.isNotEmpty()) meta["tag_labels"] = JSONObject(tagLabels).toString()
        val statement = db.compileStatement("INSERT INTO dictionary_meta (key, value) VALUES (?, ?)")
        meta.forEach { (key, value) ->
            statement.bindString(1, key)
            statement.bindString(2, value)
            statement.executeInsert()
        }
        // This only marks success; the commit happens in close through endTransaction.
        db.setTransactionSuccessful()
        finished = true
    }

    override fun close() {
        // endTransaction commits only if finish marked success and otherwise rolls back. The
        // database is closed and an unfinished file is deleted even if endTransaction throws.
        try { db.endTransaction() } finally {
            db.close()
            if (!finished) file.delete()
        }
    }
}
