/*
 * Creates a collection by name on the IO dispatcher and, if that succeeds, moves the selected
 * words into it using the new collection's id and name; if creation throws, the error is reported
 * through onMessage instead.
 */
package com.drabelor.lookup.ui

import android.content.Context
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createCollectionAndMove(
    app: NotebookApplication,
    name: String,
    words: WordsViewModel,
    onMessage: (String) -> Unit,
    context: Context,
) {
    // Only the creation call runs on IO; onSuccess and onFailure run after withContext returns, in
    // the caller's context, and runCatching turns a thrown error into the failure branch.
    withContext(Dispatchers.IO) { runCatching { app.notebook.createCollection(name) } }
        .onSuccess { collection ->
            moveSelectedWords(words, app, onMessage, context, collection.id, collection.name)
        }
        .onFailure { onMessage(collectionError(context, it, R.string.collection_create_failed)) }
}
