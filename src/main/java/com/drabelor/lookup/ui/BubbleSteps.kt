package com.drabelor.lookup.ui

/**
 * Steps through the page's bubbles one at a time: [position] of [count], with
 * [onStep] moving to another bubble and [onList] opening the bubbles as a list.
 */
class BubbleSteps(
    val position: Int,
    val count: Int,
    val onStep: (Int) -> Unit,
    val onList: () -> Unit,
    val words: PageWords = pageWords(null),
    val ordered: Boolean = true,
)
