/*
 * Renders one dropdown option's text by passing that option to the given label function.
 */
package com.drabelor.lookup.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/** The label for one option in a [MenuChip]'s dropdown. */
internal class MenuChipOptionLabel<T>(
    private val optionLabel: @Composable (T) -> String,
    private val option: T,
)  : @Composable() (() -> Unit) {
    @Composable
    override fun invoke() {
        // Long labels are cut after two lines with an ellipsis.
        Text(optionLabel(option), overflow = TextOverflow.Ellipsis, maxLines = 2)
    }

}
