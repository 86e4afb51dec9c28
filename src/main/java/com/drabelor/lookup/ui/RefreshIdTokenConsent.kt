/*
 * Runs the same account refresh as refreshAccount, with no separate consent step.
 */
package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication

private suspend fun refreshIdTokenConsent(app: NotebookApplication) {
    app.account.refresh()
}
