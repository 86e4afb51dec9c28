package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable

/**
 * Shows the draft through the given editor.
 */
internal class DraftEditor(
    private val editor: @Composable (String, Boolean) -> Unit,
    private val draft: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The editor's Boolean argument is always false here.
        editor(draft, false)
    }
}
