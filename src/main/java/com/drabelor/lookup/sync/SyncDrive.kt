package com.drabelor.lookup.sync

/** The Drive-specific reads on top of [SyncStore]: the signed-in [account] and the storage [quota]. */
interface SyncDrive : SyncStore {
    /** The signed-in account, or null when there is none. */
    @Throws(SyncStoreError::class)
    fun account(): SyncAccount?

    /** Drive storage usage, or null when the account is unreadable. */
    fun quota(): DriveQuota?
}
