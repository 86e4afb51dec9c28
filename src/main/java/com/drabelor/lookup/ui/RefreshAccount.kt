/*
 * Triggers a refresh of the application's account component.
 */
package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication

private suspend fun refreshAccount(app: NotebookApplication) {
    app.account.refresh()
}
