package com.drabelor.lookup.history

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import kotlin.text.Charsets

/**
 * [LookupHistoryFile] backed by [AtomicFile]: writes go to a shadow then rename
 * (a torn write can never leave a half-written JSON), and [read] recovers from
 * an interrupted rename by falling back to the backup copy.
 */
internal class AtomicLookupHistoryFile(file: File) : LookupHistoryFile {
    private val atomic = AtomicFile(file)

    override fun read(): String? = try {
        String(atomic.readFully(), Charsets.UTF_8)
    } catch (e: FileNotFoundException) {
        null // never written or deleted
    }

    override fun write(json: String?) {
        if (json == null) {
            // Null clears history, so later reads return null.
            atomic.delete()
            return
        }
        // The shadow file sits beside the base file, so its directory must exist.
        atomic.baseFile.parentFile?.mkdirs()
        val stream = atomic.startWrite()
        try {
            stream.write(json.toByteArray(Charsets.UTF_8))
            atomic.finishWrite(stream)
        } catch (e: Exception) {
            // Discards the partial shadow so the previous JSON stays readable, then rethrows.
            atomic.failWrite(stream)
            throw e
        }
    }
}
