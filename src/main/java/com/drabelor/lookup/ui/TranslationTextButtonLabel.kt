/*
 * Holds a label string and renders it as Text when invoked inside RowScope content, such as a
 * button's.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TranslationTextButtonLabel(private val setUpLabel: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(setUpLabel)
    }
}
