/*
 * Provides a search icon with no content description, so screen readers get no label from it. The
 * lambda is created once and reused.
 */
package com.drabelor.lookup.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object WordsSearchIcon {
    val content: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }
}
