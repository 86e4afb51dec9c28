/*
 * Records a failed sync's error kind and message as the state's lastError.
 */
package com.drabelor.lookup.sync

/**
 * syncErrorInfo uses OTHER for non-SyncStoreError failures and falls back to toString() for the
 * message.
 */
data class SyncErrorInfo(val kind: SyncErrorKind, val message: String)
