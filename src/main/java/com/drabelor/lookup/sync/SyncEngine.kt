package com.drabelor.lookup.sync

import com.drabelor.lookup.notebook.NotebookMerge
import com.drabelor.lookup.notebook.NotebookRows
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Source-agnostic sync helpers: app-property tagging, the notebook hash, deletion detection and
 * error classification.
 */

/** Byte budget of one app property, key and value together, in UTF-8. */
private const val APP_PROPERTY_MAX_BYTES = 124

/** Fewest deleted words that can count as a large deletion. */
private const val LARGE_DELETION_MIN_WORDS = 20

/** Base name of the notebook file. */
const val NOTEBOOK_FILE = "notebook"

const val PLATFORM_ANDROID = "android"

/** Base name of the screenshot file. */
const val SCREENSHOT_FILE = "screenshot"

private const val TOO_LARGE_MESSAGE = "The notebook file is larger than the 100 MB limit."

/**
 * Clip [value] so that it fits in one app property together with [key], measured in UTF-8 bytes
 * and cut on whole code points.
 */
fun fitAppProperty(key: String, value: String): String {
    // The key's UTF-8 bytes come out of the same budget: "deviceName" is 10 bytes, leaving 114 for
    // the value. A key of 124 bytes or more gives an empty value.
    var budget = APP_PROPERTY_MAX_BYTES - key.toByteArray().size
    val fitted = StringBuilder()
    var index = 0
    while (index < value.length) {
        val codePoint = value.codePointAt(index)
        val character = String(Character.toChars(codePoint))
        val size = character.toByteArray().size
        // Stops at the first code point that overflows; later, smaller ones are not tried. A
        // surrogate pair is kept or dropped whole.
        if (size > budget) break
        fitted.append(character)
        budget -= size
        index += Character.charCount(codePoint)
    }
    return fitted.toString()
}

/** The app properties stamped on a device's notebook file, each value clipped to fit. */
fun notebookProperties(device: String, deviceName: String, platform: String): Map<String, String> =
    mapOf(
        "cvn" to "notebook",
        "device" to fitAppProperty("device", device),
        "deviceName" to fitAppProperty("deviceName", deviceName),
        "platform" to fitAppProperty("platform", platform),
    )

/**
 * SHA-256 of the rows in canonical form: collections, entries and aliases, followed by terms and
 * details when there are any. Rows are sorted by id and aliases by key, so the same rows always
 * give the same digest.
 */
internal fun notebookHash(rows: NotebookRows): String {
    val visible = JSONArray().put(
        JSONArray(rows.collections.sortedBy { it.getString("id") }),
    ).put(JSONArray(rows.entries.sortedBy { it.getString("id") }))
        // Sorted, so two maps holding the same pairs produce one digest.
        .put(JSONArray(rows.aliases.toSortedMap().map { (from, to) -> JSONObject().put("from", from).put("to", to) }))
    // Terms and details are hashed only when there are any.
    if (rows.terms.isNotEmpty() || rows.details.isNotEmpty()) {
        visible.put(JSONArray(rows.terms.sortedBy { it.getString("id") }))
            .put(JSONArray(rows.details.sortedBy { it.getString("id") }))
    }
    return MessageDigest.getInstance("SHA-256")
        .digest(NotebookMerge.canonical(visible).toByteArray())
        .joinToString("") { "%02x".format(it) }
}

/** Every row a merge of [local] with [incoming] tombstones. */
internal fun rowsDeletedBy(local: NotebookRows, incoming: NotebookRows): DeletedRows {
    /** The ids of live rows in [ours] that a tombstone in [theirs] at least as new kills. */
    fun deleted(ours: List<JSONObject>, theirs: List<JSONObject>): List<String> {
        // On a duplicate tombstone id the last one wins.
        val tombstones = theirs.filterNot(NotebookMerge::isLive).associateBy { it.getString("id") }
        return ours.filter(NotebookMerge::isLive)
            .filter { it.getString("updated_at") <= (tombstones[it.getString("id")]?.getString("updated_at") ?: "") }
            .map { it.getString("id") }
    }

    // Aliases are not checked for deletion.
    return DeletedRows(
        collections = deleted(local.collections, incoming.collections),
        entries = deleted(local.entries, incoming.entries),
        terms = deleted(local.terms, incoming.terms),
        details = deleted(local.details, incoming.details),
    )
}

/** Pending screenshots are uploaded at most this many per sync. */
internal const val SCREENSHOT_UPLOADS_PER_SYNC = 20

internal fun syncErrorInfo(error: Throwable): SyncErrorInfo {
    // Anything that is not a SyncStoreError counts as OTHER.
    val kind = (error as? SyncStoreError)?.kind ?: SyncErrorKind.OTHER
    return SyncErrorInfo(kind, error.message ?: error.toString())
}

/** A deletion above both a floor and half of the live entries. */
internal fun isLargeDeletion(deleted: Int, liveEntries: Int) =
    deleted > LARGE_DELETION_MIN_WORDS && deleted * 2 > liveEntries
