package com.drabelor.lookup.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls so the first item's end sits at 40% of the viewport's height; if the first item
 * isn't visible, scrolls to the second item instead.
 */
suspend fun scrollToFirstItem(list: LazyListState) {
    val viewport = list.layoutInfo.viewportEndOffset - list.layoutInfo.viewportStartOffset
    val first = list.layoutInfo.visibleItemsInfo.firstOrNull { it.index == 0 }
    if (first != null) {
        // E.g. size 600, viewport 1000, offset 100: scrolls 600 − 400 − 100 = 100px; a negative
        // result scrolls back.
        list.animateScrollBy(first.size - viewport * 0.4f - list.firstVisibleItemScrollOffset)
    } else {
        list.animateScrollToItem(1)
    }
}
