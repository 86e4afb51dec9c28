package com.drabelor.lookup.sync

/**
 * The persisted sync state store.
 */
interface SyncStateStore {
    /**
     * Use update for changes, so the new state is computed from the current one.
     */
    fun get(): SyncState
    /** Compute the new state from the current one, persist it, return it. */
    fun update(change: (SyncState) -> SyncState): SyncState
}
