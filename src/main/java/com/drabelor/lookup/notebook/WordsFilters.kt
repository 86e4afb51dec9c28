/*
 * Filters and arranges the words list. filterEntries keeps the entries that pass the added-window,
 * source and details checks, and arrangeWords pairs that result, sorted, with figures taken from
 * every entry. entrySources counts each non-blank trimmed source reference.
 */
package com.drabelor.lookup.notebook

import java.text.Collator
import java.time.Clock
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZonedDateTime

/** Active filters for the words list; the default filters nothing out. */
data class WordsFilters(
    val added: AddedFilter = AddedFilter.Any,
    val source: String? = null,
    val details: DetailFilter = DetailFilter.Any,
) {
    /** True when any filter is set. */
    val isActive: Boolean
        get() = added != AddedFilter.Any || source != null || details != DetailFilter.Any

    /**
     * The leading space keeps this value from matching a real source, since a trimmed reference
     * never begins with whitespace.
     */
    companion object {
        /** Source value standing for entries without a source. */
        const val NO_SOURCE = " no-source"
    }
}

val Entry.trimmedSourceReference: String
    get() = sourceReference?.trim().orEmpty()

fun entrySources(entries: List<Entry>): List<SourceCount> {
    val counts = mutableMapOf<String, Int>()
    for (entry in entries) {
        val source = entry.trimmedSourceReference
        if (source.isNotEmpty()) counts[source] = (counts[source] ?: 0) + 1
    }
    val collator = Collator.getInstance()
    return counts.entries
        .map { SourceCount(it.key, it.value) }
        .sortedWith { a, b ->
            val byCount = b.count - a.count
            if (byCount != 0) byCount else collator.compare(a.source, b.source)
        }
}

// Start of the earliest day covered by the filter's day count, in the zone of [now].
fun addedSince(filter: AddedFilter, now: ZonedDateTime): Instant? {
    val days = filter.days ?: return null
    // For example, with days = 7 and now on the 10th, this is the start of the 4th in now's zone.
    return now.toLocalDate().minusDays(days - 1L).atStartOfDay(now.zone).toInstant()
}

private fun parseTimestamp(value: String): Instant? {
    // When Instant.parse fails, OffsetDateTime parsing is tried next, and null results only if
    // both fail.
    return runCatching { Instant.parse(value) }
        .recoverCatching { OffsetDateTime.parse(value).toInstant() }
        .getOrNull()
}

fun filterEntries(
    entries: List<Entry>,
    filters: WordsFilters,
    clock: Clock = Clock.systemDefaultZone(),
): List<Entry> {
    // With no filter set, the same list instance is returned unfiltered.
    if (!filters.isActive) return entries
    val since = addedSince(filters.added, ZonedDateTime.now(clock))
    return entries.filter { entry ->
        if (since != null) {
            // Entries with an unparseable timestamp are dropped, but only when a date window
            // applies.
            val createdAt = parseTimestamp(entry.createdAt) ?: return@filter false
            if (createdAt < since) return@filter false
        }
        if (filters.source != null) {
            val source = entry.trimmedSourceReference
            // " no-source" selects entries that have no source reference.
            val matches = if (filters.source == " no-source") source.isEmpty() else source == filters.source
            if (!matches) return@filter false
        }
        when (filters.details) {
            DetailFilter.Any -> true
            DetailFilter.NoDictionary -> entry.dictionary == null
            DetailFilter.WithNotes -> entry.notes?.isNotBlank() == true
        }
    }
}

fun arrangeWords(
    entries: List<Entry>,
    filters: WordsFilters,
    sort: WordsSort,
    clock: Clock = Clock.systemDefaultZone(),
): ArrangedWords {
    // The total and the source list come from all entries, so they stay the same as the filters
    // change.
    return ArrangedWords(
        sortEntries(filterEntries(entries, filters, clock), sort),
        entries.size,
        entrySources(entries),
    )
}
