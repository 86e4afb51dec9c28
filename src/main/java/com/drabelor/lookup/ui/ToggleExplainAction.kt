package com.drabelor.lookup.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

/** Binds the explanation toggle to this popup's session and height state. */
internal fun toggleExplain(
    session: LookupSession,
    maxHeight: Float,
    measured: MutableState<Dp>,
    listHeight: MutableState<Dp>,
    passageItemHeight: MutableState<Dp>,
): () -> Unit {
    // Each call returns a new lambda, so callers needing a stable instance must remember it.
    return { lookupPopupToggleExplain(session, maxHeight, measured, listHeight, passageItemHeight) }
}
