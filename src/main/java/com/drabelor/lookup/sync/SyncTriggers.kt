package com.drabelor.lookup.sync

import java.util.concurrent.atomic.AtomicLong

/**
 * Decides when sync runs: local changes, coming to the foreground or going away, the foreground
 * tick and sync-now each queue a run with the [scheduler]; the runs report back through
 * [runStarted] and [runFinished]. Nothing but sync-now is queued while signed out.
 */
class SyncTriggers(
    private val scheduler: WorkManagerSyncScheduler,
    private val signedIn: () -> Boolean,
) {
    /** Local changes counted so far, and how many of them the last good run carried up. */
    private val changes = AtomicLong()
    @Volatile private var synced = 0L

    /** A local change: a run follows once the edits have paused for [CHANGE_DELAY_MILLIS]. */
    fun notifyChange() {
        changes.incrementAndGet()
        if (signedIn()) scheduler.schedule(SyncReason.CHANGE, CHANGE_DELAY_MILLIS)
    }

    fun notifyForeground() {
        if (signedIn()) scheduler.schedule(SyncReason.AUTO, replace = false)
    }

    /** Going away: changes not yet carried up go now. */
    fun notifyBackground() {
        if (signedIn() && changes.get() != synced) scheduler.schedule(SyncReason.CHANGE)
    }

    fun tick() {
        if (signedIn()) scheduler.schedule(SyncReason.AUTO, replace = false)
    }

    fun syncNow() = scheduler.schedule(SyncReason.NOW)

    fun stop() = scheduler.cancel()

    /** The token of a starting run: the changes it will see. */
    fun runStarted(): Long = changes.get()

    fun runFinished(token: Long, result: SyncRunResult) {
        if (result == SyncRunResult.OK) synced = maxOf(synced, token)
    }

    private companion object {
        const val CHANGE_DELAY_MILLIS = 30_000L
    }
}
