package com.drabelor.lookup.ui

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Requests for the reading screen to scroll back to the top of the article.
 *
 * Backed by a replay-less flow with one extra buffer slot, so [send] never
 * suspends.
 */
class ScrollToTopRequests {
    private val requests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val flow: SharedFlow<Unit> = requests

    fun send() {
        // With no subscriber the request is dropped; with the buffer full, tryEmit fails and drops
        // it.
        requests.tryEmit(Unit)
    }
}
