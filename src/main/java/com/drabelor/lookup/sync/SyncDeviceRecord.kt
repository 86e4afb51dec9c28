package com.drabelor.lookup.sync

/**
 * A row from the source's notebook listing. [device] is the device id; [modifiedTime] may be null.
 */
data class SyncDeviceRecord(
    val fileId: String,
    val device: String,
    val name: String,
    val platform: String,
    val modifiedTime: String?,
)
