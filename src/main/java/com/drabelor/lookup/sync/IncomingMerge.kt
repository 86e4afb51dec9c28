package com.drabelor.lookup.sync

import com.drabelor.lookup.notebook.MergeSummary

/**
 * What was decided about one phone's entries, with the merge summary and the number of live
 * entries.
 */
data class IncomingMerge(val status: MergeStatus, val summary: MergeSummary, val liveEntries: Int)
