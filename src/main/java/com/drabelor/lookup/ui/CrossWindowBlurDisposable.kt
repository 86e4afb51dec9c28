/*
 * Unregisters a cross-window blur listener from the WindowManager when the Compose effect that
 * returned this result is disposed.
 */
package com.drabelor.lookup.ui

import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import java.util.function.Consumer

class CrossWindowBlurDisposable(private val windowManager: WindowManager, private val listener: Consumer<Boolean>) : DisposableEffectResult {
    override fun dispose() {
        // The listener instance held here is what gets removed.
        windowManager.removeCrossWindowBlurEnabledListener(listener)
    }
}
