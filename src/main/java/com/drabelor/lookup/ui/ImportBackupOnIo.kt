package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication

/** Merges the backup, then moves the current collection along any alias the merge created. */
suspend fun importBackupOnIo(app: NotebookApplication, pending: PendingImport) {
    mergeBackup(app, pending)
    val live = app.settings.currentCollectionId.value
    // With no alias target, the current collection falls back to "inbox".
    val target = app.notebook.followCollectionAliases(live) ?: "inbox"
    // Written only when the collection actually moved.
    if (target != live) app.settings.setCurrentCollectionId(target)
}
