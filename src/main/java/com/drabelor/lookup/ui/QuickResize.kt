package com.drabelor.lookup.ui

// One-shot flag: take() hands back the current value and clears it.
class QuickResize {
    /**
     * Stays set until take() reads it, so setting it twice before a take() still yields one true.
     */
    var next = false
    fun take(): Boolean = next.also { next = false }
}
