package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.notebook.Term

/**
 * Delete the term's row and return the failure, or null on success.
 */
internal suspend fun deleteTermFailure(app: NotebookApplication, term: Term): Throwable? =
    runCatching { app.notebook.deleteTerm(term.id) }.exceptionOrNull()
