package com.drabelor.lookup.sync

/** Files in the sync source: listed, read, created, updated and removed. */
interface SyncStore {
    /** Every file, or only those named [name]. */
    fun list(name: String? = null): List<SyncFile>

    /** A file's bytes; more than [maxBytes] is a TOO_LARGE error. */
    fun read(id: String, maxBytes: Long): ByteArray

    fun create(metadata: SyncFileMetadata, content: ByteArray): SyncFile

    fun update(id: String, metadata: SyncFileMetadata, content: ByteArray): SyncFile

    /** Removes a file; one already gone counts as removed. */
    fun remove(id: String)
}
