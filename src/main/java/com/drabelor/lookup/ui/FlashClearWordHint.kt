package com.drabelor.lookup.ui

import androidx.compose.runtime.MutableState
import com.drabelor.lookup.NotebookApplication
import kotlinx.coroutines.delay

/**
 * Shows the clear-word hint for four seconds, noting in the settings that it was shown.
 */
suspend fun flashClearWordHint(
    app: NotebookApplication,
    hinting: MutableState<Boolean>,
) {
    hinting.value = true
    // Noted before the delay, so it counts even if cancelled.
    app.settings.noteClearWordHint()
    delay(4000L)
    // Skipped on cancellation, leaving hinting true.
    hinting.value = false
}
