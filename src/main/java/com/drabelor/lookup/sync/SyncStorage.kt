package com.drabelor.lookup.sync

/** Bytes the synced files take, beside the account's Drive quota when it could be read. */
data class SyncStorage(val totalBytes: Long, val quota: DriveQuota?)
