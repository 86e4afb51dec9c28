package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Swatch slot of the wallpaper colour choice in the theme colour picker. */
internal class ThemeColorSwatchContent(
    private val wallpaperSwatch: Color,
) {
    @Composable
    operator fun invoke() {
        // The colour is fixed at construction, so a changed wallpaper colour needs a new instance.
        ColorSwatch(wallpaperSwatch, 24.dp)
    }
}
