package com.drabelor.lookup.ui

import android.content.Context
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.Collection

fun deleteCollectionWithUndo(
    app: NotebookApplication,
    collection: Collection,
    onMessage: (String) -> Unit,
    context: Context,
    onDeleted: (PendingDeletion) -> Unit,
    wasCurrent: Boolean,
) {
    // Any exception becomes a null outcome, which is reported below instead of thrown.
    val outcome = runCatching { app.notebook.deleteCollection(collection.id, releaseScreenshots = false) }.getOrNull()
    // A deleted collection can no longer be the current one; fall back to the inbox.
    if (outcome != null && app.settings.currentCollectionId.value == collection.id) {
        // The current id is reset only when the delete succeeded.
        app.settings.setCurrentCollectionId("inbox")
    }

    if (outcome == null) { onMessage(context.getString(R.string.collection_delete_failed)); return }

    // With zero words the plain message is used. Otherwise the count picks the plural form and is
    // also a format argument, after the name.
    val message = if (outcome.words == 0) {
        context.getString(R.string.collection_deleted, collection.name)
    } else {
        context.resources.getQuantityString(
            R.plurals.collection_deleted_words, outcome.words, collection.name, outcome.words,
        )
    }
    // Hand the undo prompt for this deletion to the caller.
    onDeleted(collectionDeletionUndo(app, message, outcome, wasCurrent))
}
