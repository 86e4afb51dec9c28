package com.drabelor.lookup.ui

import com.drabelor.lookup.notebook.MergeSummary
import com.drabelor.lookup.notebook.NotebookRows
import java.io.File

/** A backup parsed against the current book, waiting to be merged; [merging] is set while it merges. */
class PendingImport(
    val rows: NotebookRows,
    val summary: MergeSummary,
    val staging: File,
    val screenshots: Set<String>,
    val imagesAdded: Int,
) {
    /**
     * Volatile makes a write visible across threads; a check followed by a set is still not
     * atomic.
     */
    @Volatile var merging = false
}
