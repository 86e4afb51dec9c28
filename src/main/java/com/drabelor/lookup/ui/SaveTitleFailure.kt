package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.notebook.Collection

/**
 * Persist the title rename and return the failure, or null on success.
 */
internal suspend fun saveTitleFailure(
    app: NotebookApplication,
    collection: Collection,
    trimmed: String,
): Throwable? =
    runCatching { app.notebook.setCollectionTitle(collection.id, trimmed) }.exceptionOrNull()
