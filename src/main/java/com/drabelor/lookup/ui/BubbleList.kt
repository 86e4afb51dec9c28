package com.drabelor.lookup.ui

/**
 * The page's bubbles as a list: [texts] is one bubble per row, and [onPick] is
 * handed back the index of the picked row.
 */
class BubbleList(
    val texts: List<String>,
    val onPick: (Int) -> Unit,
    val words: PageWords = pageWords(null),
    val running: Boolean = false,
)
