/*
 * Renders the sheet's discard button. A click hides the discard confirmation, releases any
 * screenshot the draft swapped in, and then dismisses the sheet.
 */
package com.drabelor.lookup.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntryDraft

internal class EntryDetailsSheetDiscardButton(
    val current: EntryDraft,
    val entry: Entry,
    val app: NotebookApplication,
    val onDismiss: () -> Unit,
    val confirmingDiscard: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Suppress("RememberReturnCount")
    @Composable
    override fun invoke() {
        // The properties are copied into locals so the remembered lambda captures plain values
        // rather than this instance.
        val draft = current
        val application = app
        val function = onDismiss
        val state = confirmingDiscard
        val entryValue = entry
        // The click handler is remembered against the draft, entry, app and dismiss callback, so
        // it is rebuilt when any of them changes.
        TextButton(
            onClick =
                remember(current, entry, app, onDismiss) {
                    {
                        state.value = false
                        // Release a replacement screenshot, but never the one still attached
                        // to the entry.
                        val abandoned = draft.screenshot?.takeIf { it != entryValue.screenshot }
                        if (abandoned != null) {
                            application.releaseScreenshot(abandoned)
                        }
                        // Dismissal runs last, after the confirmation flag is cleared and the
                        // screenshot is handled.
                        function()
                    }
                },
            content = WordDetailScreenSingletons.discardButtonLabel,
        )
    }
}
