package com.drabelor.lookup.sync

/**
 * A [SyncStateStore] over one persisted string, read and written through the injected [load]
 * and [save] functions.
 */
class JsonSyncStateStore(
  load: () -> String?,
  private val save: (String) -> Unit,
  deviceName: String,
) : SyncStateStore {

  private var state: SyncState

  init {
    val saved = load()
    state = SyncState.parse(saved, deviceName)
    // Persist what was just generated so the phone keeps its identity across restarts.
    if (saved == null || SyncState.parse(saved, deviceName) { "" }.deviceId != state.deviceId) {
      save(state.toJson())
    }
  }

  /**
   * Reads share the lock with update, so they never see a half-applied change.
   */
  override fun get(): SyncState = synchronized(this) { state }

  override fun update(change: (SyncState) -> SyncState): SyncState = synchronized(this) {
    // The new state is saved before it is kept. A throwing save or change leaves the in-memory
    // state as it was.
    val next = change(state)
    save(next.toJson())
    state = next
    next
  }
}
