/*
 * A text button labelled by WordImageChangeText that calls open on each tap.
 */
package com.drabelor.lookup.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun WordImageChangeButton(open: () -> Unit) {
    TextButton(onClick = open) {
        // This call compiles because TextButton's content lambda runs in RowScope.
        WordImageChangeText()
    }
}
