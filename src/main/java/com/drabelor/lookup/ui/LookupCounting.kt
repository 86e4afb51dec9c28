package com.drabelor.lookup.ui

import android.os.SystemClock
import com.drabelor.lookup.NotebookApplication

/** Feeds the usage counters for lookups: [started] records who asked and starts the latency clock for span requests,
 *  [scanned] counts each distinct request's outcome once. */
class LookupCounting(private val app: NotebookApplication) {
    /** The request whose scan outcome has been counted; the same request a second time is not counted again. */
    var counted: LookupRequest? = null

    private var timed: LookupRequest? = null
    private var startedAt = 0L

    /** Record who asked; a request with a start is timed from [at]. */
    fun started(next: LookupRequest, source: String, caller: String? = null, at: Long = SystemClock.elapsedRealtime()) {
        app.usage.lookup(source, caller)
        // Only span requests are timed; a later start without a span stops timing the earlier one.
        timed = next.takeIf { it.start != null }
        startedAt = at
    }

    fun scanned(request: LookupRequest, found: Boolean) {
        // Equality is by passage, start and end, so an equal request is counted once.
        if (request == counted) return
        counted = request
        app.usage.counters.outcome(if (found) "found" else "noMatch")
        // Latency is recorded once per timed request, then timing stops.
        if (request == timed) {
            timed = null
            app.usage.counters.latency(SystemClock.elapsedRealtime() - startedAt)
        }
    }

    companion object {
        const val SOURCE_CLIPBOARD = "clipboard"
        const val SOURCE_READER = "reader"
        const val SOURCE_TYPED = "typed"
    }
}
