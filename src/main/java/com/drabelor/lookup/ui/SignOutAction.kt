package com.drabelor.lookup.ui

import com.drabelor.lookup.sync.SyncService

/** Signs this device out of sync. */
internal fun signOutAction(service: SyncService): () -> Unit = service::signOut
