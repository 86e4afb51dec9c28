package com.drabelor.lookup.notebook

/** A planned merge: the rows it produces on each side, its summary, and whether anything changed. */
data class MergePlan(
    val local: NotebookRows,
    val notebook: NotebookRows,
    val summary: MergeSummary,
    val changed: Boolean,
) {
    /** Number of live entries on the local side. */
    val liveEntries: Int get() = local.entries.count(NotebookMerge::isLive)
}
