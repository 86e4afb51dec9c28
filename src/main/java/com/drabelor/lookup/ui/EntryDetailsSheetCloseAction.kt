/*
 * Wraps close as a reusable no-argument function object that hands the captured draft, entry,
 * dismiss callback and discard-confirmation state to close on each call.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.MutableState
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntryDraft

internal class EntryDetailsSheetCloseAction(
    val current: EntryDraft?,
    val entry: Entry,
    val onDismiss: () -> Unit,
    val confirmingDiscard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        close(current, entry, onDismiss, confirmingDiscard)
    }
}
