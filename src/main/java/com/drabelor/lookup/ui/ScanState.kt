package com.drabelor.lookup.ui

import com.drabelor.lookup.dictionary.ScanResult

/** The outcome of scanning a tapped word. */
sealed interface ScanState {
    /** Nothing was found for the span [start]..[end]. */
    data class NotFound(val start: Int, val end: Int) : ScanState

    /**
     * A successful scan, holding its result.
     */
    data class Found(val result: ScanResult) : ScanState

    /**
     * Holds no span and no result.
     */
    data object Idle : ScanState
}
