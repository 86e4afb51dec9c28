/*
 * Renders the keep-editing button in the discard confirmation. It only clears the confirmation
 * flag, so the sheet and the draft stay open.
 */
package com.drabelor.lookup.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class EntryDetailsSheetDiscardConfirm(val confirmingDiscard: MutableState<Boolean>, ) :
    @Composable () -> Unit {
    @Suppress("RememberReturnCount")
    @Composable
    override fun invoke() {
        val state = confirmingDiscard
        // The handler is remembered without keys, so a single lambda instance is kept across
        // recompositions.
        TextButton(
            onClick = remember { { state.value = false } },
            content = WordDetailScreenSingletons.keepEditingButtonLabel,
        )
    }
}
