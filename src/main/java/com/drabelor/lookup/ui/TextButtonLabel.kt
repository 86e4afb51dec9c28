/*
 * Builds a composable button label that shows the given string as plain text inside a row scope.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

fun interface TextButtonLabel {
    @Composable
    operator fun RowScope.invoke()
}

internal fun textButtonLabel(setUpLabel: String) = TextButtonLabel {
    Text(setUpLabel)
}
