/*
 * A composable lambda object that shows the given name as one line of Material 3 text, cut off
 * with an ellipsis when it is too long.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable

private class SelectionBarLabel(
    private val name: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        androidx.compose.material3.Text(
            text = name,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
