package com.drabelor.lookup.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * [detectTapGestures] with a tap handler that does nothing, so taps are consumed here.
 */
suspend fun PointerInputScope.detectKeptTaps() {
    // Loops until cancelled, so nothing after this call in the block runs.
    detectTapGestures(onTap = { })
}
