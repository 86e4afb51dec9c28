package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.notebook.Term

/**
 * Persist the edited term and return the failure, or null on success.
 */
internal suspend fun saveTermFailure(app: NotebookApplication, row: Term): Throwable? =
    runCatching { app.notebook.saveTerm(row) }.exceptionOrNull()
