package com.drabelor.lookup.sync

/** One device row on the sync settings page, with the last error for that device if any. */
data class SyncDeviceStatus(
    val fileId: String,
    val name: String,
    val platform: String,
    val modifiedTime: String?,
    val error: String?,
)
