package com.drabelor.lookup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** One row of the shrinking bubble list. */
@Composable
private fun LazyItemScope.BubbleRowItem(shrinking: BubbleList, index: Int) {
    // Rows in this list are always interactive.
    BubbleRow(shrinking, index, interactive = true)
}
