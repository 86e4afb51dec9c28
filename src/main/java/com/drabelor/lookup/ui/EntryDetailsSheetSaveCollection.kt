/*
 * Creates a collection off the main thread and, when that succeeds, puts its id into the draft
 * held in the state.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.MutableState
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.notebook.EntryDraft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun entryDetailsSheetSaveCollection(
    app: NotebookApplication,
    name: String,
    current: EntryDraft,
    draftState: MutableState<EntryDraft?>,
) {
    // runCatching swallows any failure, and a failure leaves the draft state unchanged.
    val created = runCatching { withContext(Dispatchers.IO) { app.notebook.createCollection(name) } }
    if (created.isSuccess) {
        val collection = created.getOrThrow()
        // When the state holds no draft, the passed-in draft is copied instead.
        draftState.value = (draftState.value ?: current).copy(collection.id)
    }
}
