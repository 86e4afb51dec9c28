package com.drabelor.lookup.ui

/**
 * Ordinals follow declaration order, so reordering changes them.
 */
private enum class SetupPage {
    Dictionary,
    SignIn,
    Lookup,
}
