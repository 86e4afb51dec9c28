package com.drabelor.lookup.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the one deletion that can still be undone.
 */
class UndoDeletions {

    var pending: PendingDeletion? by mutableStateOf(null)
        private set

    /**
     * Offers a new deletion for undo; the one it replaces is forgotten.
     */
    fun offer(deletion: PendingDeletion) {
        // Offering the same deletion again does nothing, so it is not forgotten while still on
        // offer.
        if (pending === deletion) return
        val previous = pending
        pending = deletion
        // The old deletion is forgotten only after it stops being pending.
        previous?.forget?.invoke()
    }

    /**
     * Restores or forgets the deletion, but only if it is the one on offer.
     */
    fun resolve(deletion: PendingDeletion, restore: Boolean) {
        // A stale deletion, already forgotten when it was replaced, is ignored.
        if (pending !== deletion) return
        pending = null
        if (restore) deletion.restore() else deletion.forget()
    }
}
