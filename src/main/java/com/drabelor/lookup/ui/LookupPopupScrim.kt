package com.drabelor.lookup.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Closes the popup on any tap on the scrim.
internal class LookupPopupScrim(
    private val onClose: () -> Unit,
) : suspend (PointerInputScope) -> Unit {

    /**
     * detectTapGestures keeps listening until cancelled, so every tap calls onClose, not just the
     * first.
     */
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(onTap = { onClose() })
    }
}
