/*
 * Converts notebook entries, their sources and whole backups between app objects, database column
 * maps and JSON. Writers omit unset optional fields. Readers fall back on null, blank or malformed
 * input: a "novel" source, an empty object, or the entry left unchanged. entryColumns and entryRow
 * form a round trip in which unknown_json keeps unmapped row fields. The with* helpers patch a
 * stored JSON string and keep its other keys, and backup packs NotebookRows into one indented
 * document.
 */
package com.drabelor.lookup.notebook

import org.json.JSONArray
import org.json.JSONObject

object NotebookJson {
    /**
     * A null title or url is left out, so a source with only a kind serializes as {"kind":"web"}.
     */
    fun source(source: EntrySource): String = JSONObject()
        .put("kind", source.kind)
        .apply {
            source.title?.let { put("title", it) }
            source.url?.let { put("url", it) }
        }
        .toString()

    fun parseSource(json: String?): EntrySource {
        // Null or blank input gives the default source of kind "novel" rather than an error.
        if (json.isNullOrBlank()) return EntrySource("novel")
        return try {
            val source = JSONObject(json)
            // A present but empty kind also falls back to "novel", not only a missing one.
            val kind = source.optString("kind", "novel").ifEmpty { "novel" }
            // An empty url or title becomes null, so passing the result back through source()
            // drops the key.
            val url = source.optString("url").takeIf { source.has("url") && it.isNotEmpty() }
            val title = source.optString("title").takeIf { source.has("title") && it.isNotEmpty() }
            EntrySource(kind, title, url)
        } catch (_: Throwable) {
            EntrySource("novel")
        }
    }

    /** The entry's extra object: optional fields, written only when set. */
    fun extra(entry: Entry): JSONObject = JSONObject()
        .apply {
            entry.notes?.let { put("notes", it) }
            entry.reading?.let { put("reading", it) }
            entry.dictionary?.let { put("dictionary", dictionary(it)) }
            entry.translation?.let { put("translation", it) }
            entry.sourceReference?.let { put("source_reference", it) }
            entry.screenshot?.let { put("screenshot", it) }
            // A mark is written only together with a screenshot, matching applyExtra, which
            // ignores a mark that has no screenshot.
            if (entry.screenshot != null) {
                entry.screenshotMark?.let {
                    put("screenshot_mark", JSONObject().put("x", it.x).put("y", it.y))
                }
            }
        }

    /**
     * Every field is written, even when empty, except gloss_language, which is left out when null;
     * parseDictionary reads this shape back.
     */
    internal fun dictionary(value: DictionaryAttribution): JSONObject = JSONObject()
        .put("provider", value.provider)
        .put("dataset_version", value.datasetVersion)
        .put("entry_id", value.entryId)
        .put("sense_index", value.senseIndex)
        .put("original_glosses", JSONArray().also { glosses ->
            value.originalGlosses.forEach { glosses.put(it) }
        })
        .apply { value.glossLanguage?.let { put("gloss_language", it) } }
        .put("attribution", value.attribution)
        .put("license_url", value.licenseUrl)
        .put("user_edited", value.userEdited)

    /** Merges a translation into an extra blob, keeping its other fields. */
    fun withTranslation(json: String?, translation: String): String =
        parseObject(json).put("translation", translation).toString()

    /** Sets source.title, defaulting a missing kind to novel. */
    fun withSourceTitle(json: String?, title: String): String =
        parseObject(json).apply { if (!has("kind")) put("kind", "novel") }
            .put("title", title).toString()

    /** Changes source.kind, keeping the other source fields. */
    fun withSourceKind(json: String?, kind: String): String =
        parseObject(json).put("kind", kind).toString()

    /**
     * Null, blank or unparseable input gives a fresh empty object, so the with* helpers rebuild
     * corrupt content from scratch instead of failing.
     */
    fun parseObject(json: String?): JSONObject =
        if (json.isNullOrBlank()) JSONObject() else runCatching { JSONObject(json) }.getOrDefault(JSONObject())

    /** A contract row's fields, including timestamps, as app columns. */
    fun entryColumns(row: JSONObject): Map<String, Any?> = mapOf(
        "id" to row.getString("id"),
        "collection_id" to row.getString("collection_id"),
        "text" to row.getString("text"),
        "key_word" to row.getString("key_word"),
        "selection_start" to row.getInt("selection_start"),
        "selection_end" to row.getInt("selection_end"),
        "explanation" to row.getString("explanation"),
        "dictionary_headword" to
            if (row.isNull("dictionary_headword")) null else row.getString("dictionary_headword"),
        "created_at" to row.getString("created_at"),
        "updated_at" to row.getString("updated_at"),
        "extra_json" to row.getJSONObject("extra").toString(),
        "source_json" to row.getJSONObject("source").toString(),
        "unknown_json" to NotebookBackup.unknownFields(row).toString(),
    )

    /** App columns back to a contract row — the inverse of [entryColumns]. */
    fun entryRow(columns: Map<String, Any?>): JSONObject {
        // Unknown fields seed the row so that keys the app does not map survive; the known keys
        // below overwrite any with the same name.
        val row = parseObject(columns["unknown_json"] as String?)
        row.put("id", columns["id"])
        row.put("collection_id", columns["collection_id"])
        row.put("text", columns["text"])
        row.put("key_word", columns["key_word"])
        // The Number cast accepts an Int or a Long from storage; a missing or non-numeric value
        // throws instead of defaulting.
        row.put("selection_start", (columns["selection_start"] as Number).toInt())
        row.put("selection_end", (columns["selection_end"] as Number).toInt())
        row.put("explanation", columns["explanation"])
        // A null headword is written as JSONObject.NULL so the key stays present, mirroring the
        // isNull check in entryColumns.
        row.put("dictionary_headword", columns["dictionary_headword"] ?: JSONObject.NULL)
        row.put("created_at", columns["created_at"])
        row.put("updated_at", columns["updated_at"])
        row.put("extra", parseObject(columns["extra_json"] as String?))
        // A source without a kind gets "novel", the same default parseSource uses.
        row.put("source", parseObject(columns["source_json"] as String?)
            .apply { if (!has("kind")) put("kind", "novel") })
        return row
    }

    /**
     * Applies a row's extra JSON to its entry. Every field is optional,
     * absence means no data and wrong types drop the field. A screenshot
     * name that isn't a valid screenshot name is dropped, and a mark only
     * counts alongside a screenshot.
     */
    fun applyExtra(entry: Entry, json: String?): Entry {
        // Blank or invalid JSON leaves the entry untouched, but a valid object replaces every
        // extra field, so a missing key clears that field.
        if (json.isNullOrBlank()) return entry
        val extra = runCatching { JSONObject(json) }.getOrNull() ?: return entry
        // A non-string screenshot value is dropped like a name that fails isScreenshotName.
        val screenshot = (extra.opt("screenshot") as? String)
            ?.takeIf { NotebookBackup.isScreenshotName(it) }
        return entry.copy(
            screenshot = screenshot,
            notes = extra.optString("notes").takeIf { extra.has("notes") },
            reading = extra.optString("reading").takeIf { extra.has("reading") },
            sourceReference = (extra.opt("source_reference") as? String)?.takeIf { it.isNotBlank() },
            translation = (extra.opt("translation") as? String)?.takeIf { it.isNotBlank() },
            dictionary = extra.optJSONObject("dictionary")?.let(::parseDictionary),
            // Both coordinates must be numbers within 0..1.
            screenshotMark = screenshot?.let {
                // For example, x=0.5 with y=1.2 drops the mark while x=0.5 with y=1 keeps it; a
                // NaN coordinate also falls outside the range and is dropped.
                extra.optJSONObject("screenshot_mark")?.let { mark ->
                    val x = (mark.opt("x") as? Number)?.toFloat()
                    val y = (mark.opt("y") as? Number)?.toFloat()
                    if (x == null || y == null || x !in 0f..1f || y !in 0f..1f) {
                        null
                    } else {
                        ScreenshotMark(x, y)
                    }
                }
            },
        )
    }

    /**
     * Missing strings become "", sense_index becomes 0, user_edited becomes false, and a missing
     * or non-array glosses value becomes an empty list.
     */
    internal fun parseDictionary(item: JSONObject): DictionaryAttribution = DictionaryAttribution(
        provider = item.optString("provider"),
        datasetVersion = item.optString("dataset_version"),
        entryId = item.optString("entry_id"),
        senseIndex = item.optInt("sense_index"),
        originalGlosses = item.optJSONArray("original_glosses")?.let { glosses ->
            List(glosses.length()) { glosses.optString(it) }
        }.orEmpty(),
        glossLanguage = item.optString("gloss_language").takeIf {
            // An empty gloss_language becomes null, matching dictionary(), which omits a null
            // language.
            item.has("gloss_language") && it.isNotEmpty()
        },
        attribution = item.optString("attribution"),
        licenseUrl = item.optString("license_url"),
        userEdited = item.optBoolean("user_edited", false),
    )

    /**
     * The format name and schema_version 2 are fixed. exportedAt defaults to the current timestamp
     * but can be passed in for repeatable output. Each alias pair becomes a {"from","to"} object
     * in map iteration order, and the result is indented by two spaces.
     */
    fun backup(
        notebook: NotebookRows,
        appVersion: String,
        dictionaryNotices: List<String>,
        exportedAt: String = Timestamps.now(),
    ): String = JSONObject()
        .put("format", "contextual-vocabulary-notebook")
        .put("schema_version", 2)
        .put("exported_at", exportedAt)
        .put("app_version", appVersion)
        .put("dictionary_notices", JSONArray().also { notices ->
            dictionaryNotices.forEach { notices.put(it) }
        })
        .put("collections", JSONArray().also { collections ->
            notebook.collections.forEach { collections.put(it) }
        })
        .put("entries", JSONArray().also { entries ->
            notebook.entries.forEach { entries.put(it) }
        })
        .put("collection_aliases", JSONArray().also { aliases ->
            notebook.aliases.forEach { (from, to) ->
                aliases.put(JSONObject().put("from", from).put("to", to))
            }
        })
        .put("terms", JSONArray().also { terms ->
            notebook.terms.forEach { terms.put(it) }
        })
        .put("collection_details", JSONArray().also { details ->
            notebook.details.forEach { details.put(it) }
        })
        .toString(2)
}
