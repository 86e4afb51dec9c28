package com.drabelor.lookup.notebook

/** The outcome of one merge. */
data class MergeResult(val notebook: NotebookRows, val summary: MergeSummary)
