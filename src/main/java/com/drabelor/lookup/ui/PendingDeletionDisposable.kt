package com.drabelor.lookup.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Compose calls dispose when the effect leaves composition or its keys change.
 */
class PendingDeletionDisposable(
    private val pending: PendingDeletion?,
    private val undo: UndoDeletions,
) : DisposableEffectResult {
    // On leaving composition, settle any still-pending deletion with a false flag.
    override fun dispose() {
        // Null pending leaves undo untouched.
        pending?.let { undo.resolve(it, false) }
    }
}
