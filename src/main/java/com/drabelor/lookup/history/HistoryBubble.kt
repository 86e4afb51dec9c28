package com.drabelor.lookup.history

/** One bubble of a history page: the looked-up text and its translation. */
data class HistoryBubble(val text: String, val translation: String)
