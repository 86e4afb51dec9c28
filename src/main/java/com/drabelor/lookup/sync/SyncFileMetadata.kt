package com.drabelor.lookup.sync

/** Metadata written alongside a created/updated file's bytes. */
data class SyncFileMetadata(
    val name: String,
    val mimeType: String,
    val appProperties: Map<String, String>,
)
