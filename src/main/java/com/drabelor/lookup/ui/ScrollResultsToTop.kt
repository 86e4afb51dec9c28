package com.drabelor.lookup.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * Reset the results to the top. Driver of the scroll-results-to-top `LaunchedEffect`.
 */
suspend fun scrollResultsToTop(results: LazyListState) {
    // Jumps to item 0 at offset zero, with no scroll animation.
    results.scrollToItem(0)
}
