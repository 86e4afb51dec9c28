/*
 * Turns a flow of swipe offsets into booleans by passing each offset and the width to
 * swipedFarEnough.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SwipedFarEnoughFlow(
    private val flow: Flow<Float>,
    private val width: MutableIntState
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // The width is read again for each offset, so a width change applies from the next
        // emission onward.
        flow.collect { offset ->
            collector.emit(
                swipedFarEnough(
                    offset,
                    width.intValue
                )
            )
        }
    }
}
