package com.drabelor.lookup.notebook

/** Counts reported by a notebook merge. */
data class MergeSummary(
    val entries: MergeCounts,
    val collections: MergeCounts,
    val combined: Int,
) {
    /**
     * True only when both count groups report empty and nothing was combined.
     */
    val isEmpty: Boolean get() = entries.isEmpty && collections.isEmpty && combined == 0
}
