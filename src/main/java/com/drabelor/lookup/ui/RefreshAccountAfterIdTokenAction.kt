package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication

/**
 * Refresh the account status of [NotebookApplication.account] after the ID token consent.
 */
internal fun refreshAccountAfterIdTokenAction(app: NotebookApplication): suspend () -> Unit = {
    app.account.refresh()
}
