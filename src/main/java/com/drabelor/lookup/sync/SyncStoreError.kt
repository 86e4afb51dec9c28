package com.drabelor.lookup.sync

/**
 * A failure of the sync source, classified by [kind]; [status] is the HTTP status when one came
 * back. Not an IOException, so transport catches never swallow it.
 */
class SyncStoreError(val kind: SyncErrorKind, message: String, val status: Int? = null) : Exception(message)
