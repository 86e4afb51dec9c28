package com.drabelor.lookup.ui

/** Deletes the staging directory of a pending import. */
internal suspend fun deletePendingStaging(pi: PendingImport) {
    // deleteRecursively returns false on partial failure instead of throwing.
    pi.staging.deleteRecursively()
}
