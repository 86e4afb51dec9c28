/*
 * Adapts save to a no-argument function object. It captures the validation errors, the draft, the
 * entry, the coroutine scope, the saving and error state holders and the callbacks, so one value
 * can serve as the save action.
 */
package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.notebook.EditField
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntryDraft
import com.drabelor.lookup.notebook.FieldError
import kotlinx.coroutines.CoroutineScope

private class EntryDetailsSheetSaveAction(
    val errors: Map<EditField, FieldError>,
    val current: EntryDraft,
    val entry: Entry,
    val onDismiss: () -> Unit,
    val scope: CoroutineScope,
    val savingState: MutableState<Boolean>,
    val errorState: MutableState<String?>,
    val app: NotebookApplication,
    val onSaved: () -> Unit,
    val context: Context,
) : () -> Unit {
    /**
     * Each call passes the same captured values, so a changed draft or error map needs a new
     * instance.
     */
    override fun invoke() {
        save(
            errors,
            current,
            entry,
            onDismiss,
            scope,
            savingState,
            errorState,
            app,
            onSaved,
            context,
        )
    }
}
