package com.drabelor.lookup.notebook

import android.graphics.Bitmap
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The book's screenshots: compressed JPEGs kept in one folder.
 *
 * Deletes are deferred: a name held here is never removed until it is let go.
 */
class ScreenshotStore(val folder: File) {

    /** Names that must not be deleted until they are let go. */
    private val held: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The file a name points at, or null when the name is not a screenshot's. */
    fun file(name: String?): File? =
        if (NotebookBackup.isScreenshotName(name)) File(folder, name!!) else null

    fun exists(name: String?): Boolean = file(name)?.isFile == true

    /** A screenshot's bytes, or null when it is absent, a directory, or too large. */
    fun read(name: String): ByteArray? {
        val file = file(name) ?: return null
        // The size is checked first, so an oversized file is never loaded into memory.
        if (!file.isFile || file.length() > SCREENSHOT_MAX_BYTES) return null
        return try {
            file.readBytes()
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Writes through a temporary file and a rename, so a reader never sees a
     * half-written screenshot — and if the rename fails, the old bytes stay.
     */
    @Throws(IOException::class)
    fun write(name: String, content: ByteArray) {
        val dest = file(name) ?: throw IllegalArgumentException("Invalid screenshot name.")
        folder.mkdirs()
        // Each write gets a fresh temp file, so concurrent writes of one name stay apart, and the
        // same folder keeps the move a rename.
        val temp = File(folder, "$name.${UUID.randomUUID()}.tmp")
        try {
            temp.writeBytes(content)
            Files.move(temp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temp file is gone and this does nothing; after a failure
            // it removes the leftover.
            temp.delete()
        }
    }

    /** Moves an already-written file in; never overwrites an existing screenshot. */
    fun moveIn(name: String, from: File) {
        val dest = file(name) ?: return
        // An existing screenshot wins, and from is then left in place for the caller.
        if (dest.isFile) return
        folder.mkdirs()
        Files.move(from.toPath(), dest.toPath())
    }

    @Throws(IOException::class)
    fun save(image: Bitmap): String {
        val name = "${UUID.randomUUID()}.jpg"
        write(name, encodeScreenshot(image))
        return name
    }

    /**
     * This is a set, not a count, so one letGo releases any number of holds on a name.
     */
    fun hold(name: String) {
        held.add(name)
    }

    fun letGo(name: String) {
        held.remove(name)
    }

    /** Deletes [names] the book no longer uses — unless held. */
    fun removeUnused(names: Iterable<String>, used: Set<String>) {
        for (name in names.toSet()) {
            if (name in used || name in held) continue
            file(name)?.delete()
        }
    }

    /**
     * Deletes screenshot files nothing uses and nothing holds, once they are
     * older than [ORPHAN_SCREENSHOT_MILLIS].
     */
    fun removeOrphans(used: Set<String>, now: Long = System.currentTimeMillis()) {
        for (file in folder.listFiles().orEmpty()) {
            val name = file.name
            if (!NotebookBackup.isScreenshotName(name)) continue
            if (name in used || name in held) continue
            // Going by age lets a just-saved screenshot that nothing references yet survive a
            // sweep for a day.
            if (now - file.lastModified() > ORPHAN_SCREENSHOT_MILLIS) file.delete()
        }
    }
}
