/*
 * Draws a vertical divider as an item of a lazy list, between neighbouring items. The explicit
 * 24dp height keeps its length fixed instead of tying it to the row's height.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object WordsOptionsDivider {
    val content: @Composable LazyItemScope.() -> Unit = {
        VerticalDivider(Modifier.height(24.dp))
    }
}
