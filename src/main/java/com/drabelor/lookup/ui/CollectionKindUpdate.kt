/*
 * Writes the kind through the notebook inside runCatching, so an exception becomes a localized
 * message and is not thrown to the caller.
 */
package com.drabelor.lookup.ui

import android.content.Context
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.Collection

/**
 * Saves a collection's kind and reports a failure through [onMessage].
 */
fun updateCollectionKind(
    app: NotebookApplication,
    collection: Collection,
    kind: String?,
    onMessage: (String) -> Unit,
    context: Context,
) {
    // A null kind is passed on as is, and success shows no message.
    runCatching { app.notebook.setCollectionKind(collection.id, kind) }
        .onFailure { onMessage(context.getString(R.string.collection_kind_failed)) }
}
