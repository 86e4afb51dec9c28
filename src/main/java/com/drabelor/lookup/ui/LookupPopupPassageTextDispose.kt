package com.drabelor.lookup.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Resets the passage's opened height when the effect leaves the composition.
class LookupPopupPassageTextDispose(
    private val passageOpened: MutableState<Dp>,
) : DisposableEffectResult {

    /**
     * Zero means no opened height, so a later composition starts the passage closed.
     */
    override fun dispose() {
        passageOpened.value = 0.dp
    }
}
