package com.drabelor.lookup.sync

import com.drabelor.lookup.notebook.NotebookBackup
import com.drabelor.lookup.notebook.NotebookMerge
import com.drabelor.lookup.notebook.NotebookRows
import com.drabelor.lookup.notebook.SCREENSHOT_MAX_BYTES
import com.drabelor.lookup.notebook.Timestamps
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONException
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

/** The 100 MB limit of one notebook file. */
private const val NOTEBOOK_MAX_BYTES = 100L * 1000 * 1000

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

/** A deletion of at least a floor and above half of the live entries. */
internal fun isLargeDeletion(deleted: Int, liveEntries: Int) =
    deleted >= LARGE_DELETION_MIN_WORDS && deleted * 2 > liveEntries

/**
 * One sync pass against a [SyncDrive]: each other device's notebook file is merged in, then this
 * device's notebook is uploaded when it changed, then screenshots when they are synced.
 */
class SyncEngine(
    private val notebook: SyncNotebook,
    private val state: SyncStateStore,
    private val platform: String,
) {
    fun sync(drive: SyncDrive): SyncOutcome {
        val merged = mutableListOf<MergedDevice>()
        return try {
            val files = drive.list()
            val deviceId = state.get().deviceId
            val notebooks = files.filter { it.appProperties["cvn"] == NOTEBOOK_FILE }
            val others = notebooks.filter { it.appProperties["device"] != deviceId }
            for (file in others) mergeFrom(drive, file)?.let(merged::add)
            val uploaded = upload(drive, notebooks.firstOrNull { it.appProperties["device"] == deviceId })
            val screenshots = if (state.get().syncScreenshots) uploadScreenshots(drive, files) else 0
            val ids = others.map { it.id }.toSet()
            state.update { s ->
                s.copy(
                    devices = others.map {
                        SyncDeviceRecord(it.id, it.appProperties["device"].orEmpty(), it.appProperties["deviceName"].orEmpty(),
                            it.appProperties["platform"].orEmpty(), it.modifiedTime)
                    },
                    // Bookkeeping of files that are gone is dropped.
                    seen = s.seen.filterKeys(ids::contains),
                    deviceErrors = s.deviceErrors.filterKeys(ids::contains),
                    deletions = s.deletions.filter { it.fileId in ids },
                    lastSyncAt = Timestamps.now(),
                    lastError = null,
                )
            }
            SyncOutcome(true, merged, uploaded, screenshots)
        } catch (error: Exception) {
            state.update { it.copy(lastError = syncErrorInfo(error)) }
            SyncOutcome(false, merged, false, error = error)
        }
    }

    /** The screenshot [name] from Drive, or null when it was never uploaded. */
    fun downloadScreenshot(drive: SyncDrive, name: String): ByteArray? =
        drive.list(name).firstOrNull { it.appProperties["cvn"] == SCREENSHOT_FILE }
            ?.let { drive.read(it.id, SCREENSHOT_MAX_BYTES) }

    /**
     * Merges one device's file unless this version was merged already. A large deletion waits
     * as a [DeletionQuestion] until the learner applies it or keeps the rows.
     */
    private fun mergeFrom(drive: SyncDrive, file: SyncFile): MergedDevice? {
        val s = state.get()
        val choice = s.deletions.firstOrNull { it.fileId == file.id && it.version == file.version }?.choice
        if (s.seen[file.id] == file.version && choice == null) return null
        val device = file.appProperties["device"].orEmpty()
        val name = file.appProperties["deviceName"].orEmpty()
        val incoming = try {
            NotebookBackup.rows(NotebookBackup.parse(drive.read(file.id, NOTEBOOK_MAX_BYTES)))
        } catch (error: SyncStoreError) {
            if (error.kind != SyncErrorKind.TOO_LARGE) throw error
            return deviceError(file, TOO_LARGE_MESSAGE)
        } catch (error: IllegalArgumentException) {
            return deviceError(file, error.message ?: error.toString())
        } catch (error: JSONException) {
            return deviceError(file, error.message ?: error.toString())
        }
        if (choice == DeletionChoice.KEEP) notebook.keepRowsDeletedBy(incoming)
        var question: DeletionQuestion? = null
        val result = notebook.merge(incoming) { summary, live ->
            val ask = choice == null && isLargeDeletion(summary.entries.deleted, live)
            if (ask) question = DeletionQuestion(file.id, file.version, file.md5, device, name, summary.entries.deleted, live)
            !ask
        }
        state.update {
            it.copy(
                seen = it.seen + (file.id to file.version),
                deviceErrors = it.deviceErrors - file.id,
                deletions = it.deletions.filterNot { d -> d.fileId == file.id } + listOfNotNull(question),
            )
        }
        return if (result.status == MergeStatus.APPLIED) MergedDevice(device, name, result.summary) else null
    }

    private fun deviceError(file: SyncFile, message: String): MergedDevice? {
        state.update { it.copy(seen = it.seen + (file.id to file.version), deviceErrors = it.deviceErrors + (file.id to message)) }
        return null
    }

    /** Writes this device's notebook file unless it holds these rows already. */
    private fun upload(drive: SyncDrive, own: SyncFile?): Boolean {
        val rows = notebook.rows()
        val hash = notebookHash(rows)
        val s = state.get()
        val record = s.file
        if (own != null && record != null && record.id == own.id && record.version == own.version && record.hash == hash) return false
        val content = notebook.backup(rows)
        if (content.size > NOTEBOOK_MAX_BYTES) throw SyncStoreError(SyncErrorKind.TOO_LARGE, TOO_LARGE_MESSAGE)
        val metadata = SyncFileMetadata("$NOTEBOOK_FILE.json", "application/json", notebookProperties(s.deviceId, s.deviceName, platform))
        val written = if (own != null) drive.update(own.id, metadata, content) else drive.create(metadata, content)
        state.update { it.copy(file = OwnFileRecord(written.id, written.version, written.md5, hash)) }
        return true
    }

    /** Uploads live screenshots Drive lacks, at most [SCREENSHOT_UPLOADS_PER_SYNC] a run. */
    private fun uploadScreenshots(drive: SyncDrive, files: List<SyncFile>): Int {
        val present = files.filter { it.appProperties["cvn"] == SCREENSHOT_FILE }.map { it.name }.toSet()
        var uploaded = 0
        for (name in notebook.liveScreenshots()) {
            if (uploaded == SCREENSHOT_UPLOADS_PER_SYNC) break
            if (name in present) continue
            val bytes = notebook.readScreenshot(name) ?: continue
            drive.create(SyncFileMetadata(name, "image/jpeg", mapOf("cvn" to SCREENSHOT_FILE)), bytes)
            uploaded++
        }
        return uploaded
    }
}
