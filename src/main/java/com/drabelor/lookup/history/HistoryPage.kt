package com.drabelor.lookup.history

/** One page of history: its bubbles and their [target]. */
data class HistoryPage(
    val bubbles: List<HistoryBubble>,
    val target: String,
    /** Kind of this page's bubbles; null when not recorded. */
    val kind: String? = null,
)
