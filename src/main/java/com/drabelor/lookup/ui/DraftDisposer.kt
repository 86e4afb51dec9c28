package com.drabelor.lookup.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Discards any open report draft when the effect leaves the composition. */
internal class DraftDisposer(private val draftDelegate: MutableState<ReportDraft?>) :
    DisposableEffectResult {
    override fun dispose() {
        // Does nothing when no draft is open.
        draftDelegate.value?.discard()
    }
}
