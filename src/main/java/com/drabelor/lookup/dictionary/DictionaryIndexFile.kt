/*
 * Opens a prepared dictionary database read-only, checks that it has the three expected tables,
 * and reads its metadata into a DictionaryInfo. open is the only entry point: after the database
 * is opened, any failure closes it and is rethrown as a DictionaryFileException whose reason is a
 * string resource. The caller therefore holds an open database only when open returns normally.
 * Metadata values are stored as JSON text; parseValue decodes them and readInfo casts each key to
 * the type it expects.
 */
package com.drabelor.lookup.dictionary

import android.database.sqlite.SQLiteDatabase
import com.drabelor.lookup.R
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File

internal object DictionaryIndexFile {
    private val requiredTables = setOf("dictionary_meta", "dictionary_entries", "dictionary_lookup")

    fun open(file: File): Pair<SQLiteDatabase, DictionaryInfo> {
        val database = try {
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
        } catch (e: Exception) {
            throw DictionaryFileException(R.string.dictionary_error_not_sqlite)
        }
        return try {
            val tables = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use { cursor ->
                buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }
            }
            // A valid SQLite file without these tables gets the more specific not-index reason.
            if (!tables.containsAll(requiredTables)) throw DictionaryFileException(R.string.dictionary_error_not_index)
            database to readInfo(database)
        } catch (error: Exception) {
            database.close()
            // The not-index reason is kept, while any other failure, such as a query error inside
            // readInfo, is reported as not-sqlite.
            throw if (error is DictionaryFileException) error else DictionaryFileException(R.string.dictionary_error_not_sqlite)
        }
    }

    private fun readInfo(db: SQLiteDatabase): DictionaryInfo {
        val meta = db.rawQuery("SELECT key, value FROM dictionary_meta", null).use { cursor ->
            buildMap { while (cursor.moveToNext()) put(cursor.getString(0), parseValue(cursor.getString(1))) }
        }
        return DictionaryInfo(
            datasetVersion = meta["source_sha256"] as? String ?: meta["retrieved_at"] as? String ?: "local-jmdict",
            entryCount = (meta["entry_count"] as? Number)?.toInt()?.takeIf { it > 0 },
            sha256 = meta["source_sha256"] as? String,
            retrievedAt = meta["retrieved_at"] as? String,
            sourceUrl = meta["source_url"] as? String,
            glossLanguages = meta.stringList("gloss_languages"),
            notices = meta.stringList("notices"),
            tagLabels = (meta["tag_labels"] as? JSONObject)?.let { labels ->
                buildMap { labels.keys().forEach { key -> put(key, labels.optString(key)) } }
            }.orEmpty()
        )
    }

    private fun Map<String, Any?>.stringList(key: String): List<String> {
        val array = this[key] as? JSONArray ?: return emptyList()
        return buildList { for (index in 0 until array.length()) add(array.optString(index)) }
    }

    // Values are stored as JSON; anything that fails to parse is kept as the raw string.
    private fun parseValue(value: String?): Any? {
        if (value == null) return null
        // For example, quoted text yields the bare string, 42 yields a Number, and the literal
        // null yields JSONObject.NULL, which the next filter turns into Kotlin null.
        return runCatching { JSONTokener(value).nextValue() }
            .getOrElse { value }
            .takeIf { it != JSONObject.NULL }
    }
}
