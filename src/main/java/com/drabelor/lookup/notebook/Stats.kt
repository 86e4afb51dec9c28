package com.drabelor.lookup.notebook

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Window lengths in days, each a trailing span that ends today.
 */
val STATS_RANGES = listOf(30, 90, 365)

/** The parsed instant, or null when the timestamp fails to parse. */
private fun instantOf(timestamp: String): Instant? =
    runCatching { Instant.parse(timestamp) }.getOrNull()

/** An entry's local calendar day under the given zone, or null for a malformed UTC timestamp. */
fun localDay(timestamp: String, zone: ZoneId): LocalDate? =
    instantOf(timestamp)?.atZone(zone)?.toLocalDate()

/** The [days]-day window's first instant, in the clock's zone. */
private fun windowStart(days: Int, clock: Clock): Instant =
    LocalDate.now(clock).minusDays(days - 1L).atStartOfDay(clock.zone).toInstant()

/** Terms saved since [start], ignoring any entry whose timestamp fails to parse. */
private fun savedSince(entries: List<Entry>, start: Instant): Int =
    entries.count { e -> runCatching { Instant.parse(e.createdAt) >= start }.getOrDefault(false) }

/** Totals: all terms, and saved today / this week / this 30 days, plus active days overall. */
fun statsSummary(entries: List<Entry>, clock: Clock = Clock.systemDefaultZone()): StatsSummary =
    StatsSummary(
        total = entries.size,
        today = savedSince(entries, windowStart(1, clock)),
        week = savedSince(entries, windowStart(7, clock)),
        month = savedSince(entries, windowStart(30, clock)),
        activeDays = entries.mapNotNull { localDay(it.createdAt, clock.zone) }.toSet().size,
    )

/**
 * One [DayCount] per day for the trailing [days]-day window ending today (zeros where nothing was
 * saved), oldest first.
 */
fun dailyCounts(entries: List<Entry>, days: Int, clock: Clock = Clock.systemDefaultZone()): List<DayCount> {
    // Malformed timestamps are dropped. Days outside the window are counted but never looked up.
    val counts = entries.mapNotNull { localDay(it.createdAt, clock.zone) }
        .groupingBy { it }.eachCount()
    val today = LocalDate.now(clock)
    // Counting down gives oldest first. For example, days = 7 yields today-6 through today, and
    // days <= 0 yields an empty list.
    return (days - 1 downTo 0).map { daysAgo ->
        val day = today.minusDays(daysAgo.toLong())
        DayCount(day, counts[day] ?: 0)
    }
}

/** Per-collection statistics over the trailing 30-day window, ordered most-recently-used first. */
fun statsByCollection(
    entries: List<Entry>,
    collections: List<Collection>,
    clock: Clock = Clock.systemDefaultZone(),
): List<CollectionStats> {
    // Local midnight 29 days before today, so the window is 30 calendar days including today.
    val start = windowStart(30, clock)
    val byId = collections.associateBy { it.id }
    // Entries whose collectionId matches no collection are dropped, and collections without
    // entries get no row.
    return entries.groupBy { it.collectionId }
        .mapNotNull { (collectionId, items) ->
            val collection = byId[collectionId] ?: return@mapNotNull null
            // Instants are computed once; unparseable timestamps are excluded from the recency
            // figures rather than corrupting them.
            val instants = items.map { it.createdAt to instantOf(it.createdAt) }
            // Nulls are filtered first, so the sort compares only parsed instants. The original
            // strings of the earliest and latest are kept.
            val dated = instants.filter { (_, i) -> i != null }.sortedBy { it.second }
            // Without any parseable timestamp both dates are empty. The ordering then parses them
            // to Instant.MIN, placing that row last.
            CollectionStats(
                collection = collection,
                total = items.size,
                month = instants.count { (_, instant) -> instant != null && instant >= start },
                firstSavedAt = dated.firstOrNull()?.first ?: "",
                lastSavedAt = dated.lastOrNull()?.first ?: "",
            )
        }
        .sortedWith(
            compareByDescending<CollectionStats> { instantOf(it.lastSavedAt) ?: Instant.MIN }
                .thenByDescending { it.total }
                .thenBy { it.collection.name },
        )
}
