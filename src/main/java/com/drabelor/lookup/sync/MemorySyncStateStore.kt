/*
 * Holds one SyncState in memory only; get and update both lock the store, so each change starts
 * from the previous update's result.
 */
package com.drabelor.lookup.sync

/** In-memory [SyncStateStore]. */
class MemorySyncStateStore(initial: SyncState) : SyncStateStore {
  private var state: SyncState = initial

  override fun get(): SyncState = synchronized(this) { state }

  override fun update(change: (SyncState) -> SyncState): SyncState = synchronized(this) {
    state = change(state)
    state
  }
}
