package com.drabelor.lookup.ui

import com.drabelor.lookup.sync.SyncService

/** Starts a sync right away. */
internal fun syncNowAction(service: SyncService): () -> Unit = service::syncNow
