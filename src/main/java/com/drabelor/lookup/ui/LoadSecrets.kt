package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication

/** Loads the stored secrets into the settings. */
private suspend fun loadSecrets(app: NotebookApplication) {
    // Runs on the caller's dispatcher; nothing here switches context.
    app.settings.loadSecrets()
}
