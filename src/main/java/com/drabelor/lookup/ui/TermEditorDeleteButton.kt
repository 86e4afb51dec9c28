/*
 * A text button tinted with the theme's error color that forwards a click to delete, passing the
 * captured term, coroutine scope, confirmation flag, dismiss callback, context, application and
 * error holder. Implementing the composable function type lets an instance be passed wherever a
 * composable slot lambda is expected.
 */
package com.drabelor.lookup.ui

import android.content.Context

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.notebook.Term

import kotlinx.coroutines.CoroutineScope

/**
 * Delete-button composable slot with [scope]/[error]/[confirmingDelete]/[context]
 * captured.
 */
private class TermEditorDeleteButton(
    private val term: Term,
    private val confirmingDelete: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val app: NotebookApplication,
    private val onDismiss: () -> Unit,
    private val error: MutableState<String?>,
    private val context: Context,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click does nothing itself but call delete, which receives the shared
        // confirmingDelete and error states.
        TextButton(
            onClick = {
                delete(
                    term,
                    scope,
                    confirmingDelete,
                    onDismiss,
                    context,
                    app,
                    error,
                )
            },
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) { DeleteLabel() }
    }
}
