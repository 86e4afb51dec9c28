package com.drabelor.lookup.sync

/** Deletion counters for one device's notebook file: rows deleted and rows still live. */
data class SyncDeletionStatus(
    val fileId: String,
    val deviceName: String,
    val deleted: Int,
    val live: Int,
)
