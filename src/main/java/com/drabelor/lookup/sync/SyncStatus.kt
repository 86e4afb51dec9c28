package com.drabelor.lookup.sync

/** A snapshot of the sync's status. */
data class SyncStatus(
    val signedIn: Boolean,
    val signingIn: Boolean,
    val syncing: Boolean,
    val needsSignIn: Boolean,
    val account: String?,
    val deviceName: String,
    val lastSyncAt: String?,
    val lastError: SyncErrorInfo?,
    val devices: List<SyncDeviceStatus>,
    val deletions: List<SyncDeletionStatus>,
    val screenshots: Boolean = false,
)
