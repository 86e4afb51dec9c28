package com.drabelor.lookup.notebook

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

import org.json.JSONObject

/**
 * The backup format: a zip holding `notebook.json` and the referenced `screenshots/` files.
 * A legacy document that is not a zip restores without images.
 */

/** The notebook JSON's entry name inside the backup zip. */
const val BACKUP_ARCHIVE_NOTEBOOK = "notebook.json"

/** Zip name prefix of the screenshot entries. */
private const val SCREENSHOT_PREFIX = "screenshots/"

/** Total screenshot bytes a restore stages before rejecting the backup. */
private const val BACKUP_SCREENSHOTS_MAX_BYTES = 17_179_869_184L

private const val SCREENSHOTS_TOO_LARGE_MESSAGE = "The screenshots in the backup are too large."

private const val TOO_LARGE_MESSAGE = "Backup is larger than 100 MB."

/**
 * The screenshots referenced by live entries, by name, each at most once, skipping missing
 * files and files over 20 MiB.
 */
fun backupScreenshots(rows: NotebookRows, store: ScreenshotStore): Map<String, File> =
    rows.entries.asSequence()
        .filter(NotebookMerge::isLive)
        .mapNotNull { it.optJSONObject("extra")?.opt("screenshot") as? String }
        .distinct()
        .mapNotNull { name ->
            val file = store.file(name) ?: return@mapNotNull null
            // Same 20 MiB cap that restore applies per screenshot, so any file written here also
            // reads back.
            if (file.isFile && file.length() <= SCREENSHOT_MAX_BYTES) name to file else null
        }
        .toMap()

/**
 * Writes a zip whose `notebook.json` holds [notebookJson], followed by the [screenshots].
 * Streams straight into [output].
 */
fun writeBackupZip(
    output: OutputStream,
    notebookJson: String,
    screenshots: Map<String, File> = emptyMap(),
) {
    ZipOutputStream(output).use { zip ->
        zip.putNextEntry(ZipEntry(BACKUP_ARCHIVE_NOTEBOOK))
        // Kotlin encodes this as UTF-8.
        zip.write(notebookJson.toByteArray())
        zip.closeEntry()
        // Images are stored uncompressed, so size and CRC must be recorded up front.
        screenshots.forEach { (name, file) ->
            val bytes = file.readBytes()
            val entry = ZipEntry(SCREENSHOT_PREFIX + name).apply {
                method = ZipEntry.STORED
                size = bytes.size.toLong()
                compressedSize = bytes.size.toLong()
                // For STORED entries ZipOutputStream compares these values with the bytes written
                // and throws ZipException on a mismatch.
                crc = CRC32().apply { update(bytes) }.value
            }
            zip.putNextEntry(entry)
            zip.write(bytes)
            zip.closeEntry()
        }
    }
}

/**
 * Reads a backup. A zip must carry exactly one `notebook.json`, and its screenshots are
 * extracted into [staging]; only entries whose name is a valid screenshot name are staged.
 * A file that is not a zip is parsed as a legacy document without images. Detection is the
 * zip magic. Sizes are bounded: 100 MB for the notebook, 20 MiB per screenshot and, for all
 * screenshots together, [BACKUP_SCREENSHOTS_MAX_BYTES] or the size of the backup file itself,
 * whichever is smaller (screenshots are written uncompressed, so they never exceed the file).
 */
@Throws(ZipException::class)
fun readBackupFile(file: File, staging: File): BackupContents {
    // Sniffed before ZipFile is opened, so a legacy JSON document never reaches the zip parser.
    if (!isZipFile(file)) {
        // Checked from the file length before the whole document is loaded into memory.
        require(file.length() <= 104_857_600L) { TOO_LARGE_MESSAGE }
        return BackupContents(NotebookBackup.parse(file.readBytes()), emptySet())
    }
    return ZipFile(file).use { archive ->
        val entries = Collections.list(archive.entries())
        // Filtered rather than fetched by name, so a second entry with the same name is rejected
        // instead of one being picked silently.
        val json = entries.filter { it.name == BACKUP_ARCHIVE_NOTEBOOK }
        when {
            json.isEmpty() -> throw IllegalArgumentException("Backup does not contain notebook.json.")
            json.size > 1 -> throw IllegalArgumentException("The backup contains more than one notebook.")
        }
        val backup = NotebookBackup.parse(
            archive.getInputStream(json.single()).use { readAtMost(it, 104_857_600L, TOO_LARGE_MESSAGE) }
        )

        val saved = mutableSetOf<String>()
        // A 5 MB backup allows 5 MB of screenshots in total; the fixed ceiling matters only for
        // larger files.
        val screenshotsLimit = minOf(BACKUP_SCREENSHOTS_MAX_BYTES, file.length())
        var stagedBytes = 0L
        entries.forEach { entry ->
            val name = entry.name.removePrefix(SCREENSHOT_PREFIX).takeIf { entry.name.startsWith(SCREENSHOT_PREFIX) }
            // The first copy of a name wins; later duplicates are neither read nor counted.
            if (entry.isDirectory || !NotebookBackup.isScreenshotName(name) || name!! in saved) return@forEach
            val bytes = archive.getInputStream(entry).use { readAtMost(it, SCREENSHOT_MAX_BYTES, SCREENSHOTS_TOO_LARGE_MESSAGE) }
            stagedBytes += bytes.size
            // Checked before writing, so the entry that crosses the limit is never staged, though
            // earlier ones remain in staging.
            if (stagedBytes > screenshotsLimit) throw IllegalArgumentException(SCREENSHOTS_TOO_LARGE_MESSAGE)
            // Created only once at least one screenshot is staged.
            staging.mkdirs()
            File(staging, name).writeBytes(bytes)
            saved += name
        }
        BackupContents(backup, saved)
    }
}

/** Checks the zip magic bytes rather than the file extension. */
@Throws(IOException::class)
private fun isZipFile(file: File): Boolean {
    val magic = ByteArray(4)
    val read = file.inputStream().use { it.read(magic) }
    // A file shorter than 4 bytes reads fewer bytes and is treated as a legacy document.
    return read == 4 && magic.contentEquals(byteArrayOf(0x50, 0x4B, 0x03, 0x04))
}

/** Reads at most [limit] bytes, or rejects loudly — no entry is trusted by its declared size. */
@Throws(IOException::class)
private fun readAtMost(input: InputStream, limit: Long, message: String): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        out.write(buffer, 0, read)
        // Exactly limit bytes pass; one byte more fails, after at most one extra 64 KiB buffer has
        // been copied.
        if (out.size() > limit) throw IllegalArgumentException(message)
    }
    return out.toByteArray()
}
