package com.drabelor.lookup.notebook

import org.json.JSONArray
import org.json.JSONObject

/** Reading the backup document that [NotebookJson.backup] writes, in a file or in sync. */
object NotebookBackup {
    private val screenshotName = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.jpg")

    /** The entry row fields [NotebookJson.entryColumns] stores in columns of their own. */
    private val entryFields = setOf(
        "id", "collection_id", "text", "key_word", "selection_start", "selection_end", "explanation",
        "dictionary_headword", "created_at", "updated_at", "extra", "source", "deleted_at",
    )

    /** A screenshot's file name as [ScreenshotStore.save] makes it: a UUID and ".jpg", nothing else. */
    fun isScreenshotName(name: String?): Boolean = name != null && screenshotName.matches(name)

    /** The backup document in [bytes] (UTF-8 JSON), refused unless it is a notebook backup this app reads. */
    fun parse(bytes: ByteArray): JSONObject {
        val backup = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull()
        require(backup?.optString("format") == "contextual-vocabulary-notebook") { "This file is not a notebook backup." }
        require(backup.optInt("schema_version") in 1..2) { "This backup was made by a newer version of the app." }
        return backup
    }

    /** The notebook rows of a parsed backup document. */
    fun rows(backup: JSONObject): NotebookRows = NotebookRows(
        collections = objects(backup.optJSONArray("collections")),
        entries = objects(backup.optJSONArray("entries")),
        aliases = objects(backup.optJSONArray("collection_aliases")).associate { it.getString("from") to it.getString("to") },
        terms = objects(backup.optJSONArray("terms")),
        details = objects(backup.optJSONArray("collection_details")),
    )

    /** The fields of an entry [row] that this app does not know, kept so they survive a round trip. */
    fun unknownFields(row: JSONObject): JSONObject = JSONObject().apply {
        row.keys().forEach { key -> if (key !in entryFields) put(key, row.get(key)) }
    }

    private fun objects(array: JSONArray?): List<JSONObject> =
        List(array?.length() ?: 0) { array!!.getJSONObject(it) }
}
