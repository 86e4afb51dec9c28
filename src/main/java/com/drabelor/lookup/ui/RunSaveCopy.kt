package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntryDraft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/** Saves the edited fields as a NEW copy of [entry] (leaving the entry itself untouched) on the
 *  application scope, then leaves edit mode and reports the outcome in [snackbar]. */
internal suspend fun runSaveCopy(
    app: NotebookApplication, snackbar: SnackbarHostState, context: Context, entry: Entry,
    edited: EntryDraft, saving: MutableState<Boolean>, draft: MutableState<EntryDraft?>,
    editing: MutableState<Boolean>,
) {
    // Running on the application scope lets the copy finish even if the caller's scope is
    // cancelled mid-save.
    val outcome = app.scope.async(Dispatchers.IO) {
        runCatching { app.notebook.copyEntry(entry.id, edited) }
    }.await()
    // Cleared before showSnackbar, which suspends until the message is dismissed.
    saving.value = false
    val copied = outcome.getOrNull()
    if (copied != null) {
        // Count the copy as a saved word; anything outside the inbox was collected deliberately.
        app.usage.counters.saved(copied.text, copied.keyWord,
            copied.collectionId != "inbox")
        draft.value = null
        editing.value = false
        snackbar.showSnackbar(context.getString(R.string.detail_update_copied))
    } else {
        // On failure the draft and edit mode are kept, so the edits are not lost.
        snackbar.showSnackbar(context.getString(R.string.detail_edit_save_failed))
    }
}
