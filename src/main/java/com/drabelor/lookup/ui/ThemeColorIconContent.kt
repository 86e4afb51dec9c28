package com.drabelor.lookup.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Check mark shown on the wallpaper colour choice when it is selected. */
internal class ThemeColorIconContent(
    private val wallpaper: Boolean,
) {
    @Composable
    operator fun invoke() {
        // When not selected nothing is drawn. The check has no content description, so
        // accessibility services skip it.
        if (wallpaper) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
            )
        }
    }
}
