/*
 * Runs the usage ping at most once per UTC day, from the foreground hook. Guards come first:
 * configuration, consent, today's ping already sent, and a recent failure. Then the install facts,
 * a fresh snapshot and the finished days' counters are joined into one body. Only a successful
 * send stamps the store and drops the sent days.
 */
package com.drabelor.lookup.usage

import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sends the usage ping at the first foreground of each UTC day, carrying the finished days'
 * counters, which are dropped once sent. After a failure it waits an hour before trying again.
 */
internal class UsageReporter(
    private val counters: UsageCounters,
    private val store: UsageInstallStore,
    private val configured: Boolean,
    private val enabled: () -> Boolean,
    private val installedAt: () -> Instant,
    private val snapshot: suspend () -> UsageSnapshot,
    private val send: (String) -> Boolean,
    private val now: () -> Instant = Instant::now,
) {
    /**
     * The mutex keeps two overlapping foreground calls from both sending the same day.
     */
    private val sending = Mutex()

    suspend fun onForeground() = sending.withLock {
        if (!configured || !enabled()) return@withLock
        val at = now()
        val day = at.atOffset(ZoneOffset.UTC).toLocalDate().toString()
        if (store.lastPingUtcDay == day) return@withLock
        // A failure at one moment blocks every try in the next hour; a success resets
        // lastFailureAt to 0, so this guard passes.
        if (at.toEpochMilli() - store.lastFailureAt < RETRY_AFTER_MS) return@withLock
        // "yyyy-MM-dd".take(7) leaves "yyyy-MM", the month compared for firstThisMonth.
        val month = day.take(7)
        val install = UsageInstall(
            firstPing = !store.firstPingDone,
            firstThisMonth = store.lastPingUtcMonth != month,
            ageDays = Duration.between(installedAt(), at).toDays(),
        )
        val body = pingBody(install, snapshot(), counters.finishedDays())
        if (!send(body.json)) {
            store.lastFailureAt = at.toEpochMilli()
            return@withLock
        }
        store.firstPingDone = true
        store.lastPingUtcDay = day
        store.lastPingUtcMonth = month
        store.lastFailureAt = 0L
        // Only the dates the body carried are dropped, so counts made while sending stay for the
        // next ping.
        counters.drop(body.dates)
    }

    private companion object {
        const val RETRY_AFTER_MS = 60 * 60 * 1000L
    }
}
