package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication

/**
 * Refresh the account status of [NotebookApplication.account].
 */
internal fun refreshAccountInSyncAction(app: NotebookApplication): suspend () -> Unit = {
    app.account.refresh()
}
