/*
 * Draws a check mark beside a dropdown option only when it equals the current value.
 */
package com.drabelor.lookup.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Marks the chosen option in a [MenuChip]'s dropdown. */
internal class MenuChipCheckIcon<T>(
    private val option: T,
    private val current: T,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Compares with ==, so a null option matches a null current value.
        if (option == current) Icon(Icons.Filled.Check, null)
    }
}
