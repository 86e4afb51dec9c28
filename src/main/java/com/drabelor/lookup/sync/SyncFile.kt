package com.drabelor.lookup.sync

/** A remote file's revision metadata (no bytes). */
data class SyncFile(
    val id: String,
    val name: String,
    val version: String,
    val size: Long?,
    val modifiedTime: String?,
    val md5: String?,
    val appProperties: Map<String, String>,
)
