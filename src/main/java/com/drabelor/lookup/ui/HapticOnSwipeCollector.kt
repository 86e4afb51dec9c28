/*
 * Plays a long-press haptic pulse for each true value collected from a boolean flow, and does
 * nothing for false values.
 */
package com.drabelor.lookup.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import kotlinx.coroutines.flow.FlowCollector

internal class HapticOnSwipeCollector(private val haptics: HapticFeedback) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}
