/*
 * Renders the clear-word hint as a pill-shaped surface, formatting the hint string with the given
 * word and styling it with the Japanese locale list.
 */
package com.drabelor.lookup.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.R

/**
 * The clear-word hint pill: the hint text for [hintWord] in a round-cornered surface.
 */
@Composable
fun AnimatedVisibilityScope.ResultsPillContent(hintWord: String?) {
    // CircleShape on this wider-than-tall surface gives fully rounded ends; with no tonal
    // elevation, only the 2 dp shadow sets it apart from the background.
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        tonalElevation = 0.dp,
        shadowElevation = 2.dp,
    ) {
        // Copying keeps every other labelLarge setting; the locale list steers glyph choice for
        // the shown text.
        val style = MaterialTheme.typography.labelLarge.copy(localeList = Japanese)
        // A null hintWord is passed as an empty argument, so the format string never receives
        // null.
        Text(
            text = stringResource(R.string.lookup_clear_word_hint, hintWord ?: ""),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = style,
        )
    }
}
