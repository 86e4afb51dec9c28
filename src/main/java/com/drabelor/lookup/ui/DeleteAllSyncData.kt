package com.drabelor.lookup.ui

import com.drabelor.lookup.sync.SyncService

/**
 * Deletes all synced data.
 */
internal suspend fun deleteAllSyncData(service: SyncService) {
    // Suspends until deleteAll returns, so it must run in a coroutine.
    service.deleteAll()
}
