package com.drabelor.lookup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** One row of the shrinking bubble list. */
@Composable
internal fun LazyItemScope.BubbleRowItem(shrinking: BubbleList, index: Int) {
    // Rows in this list are always tappable, at the passage's regular size.
    BubbleRow(shrinking, index, large = false)
}
