package com.drabelor.lookup.report

import com.drabelor.lookup.dictionary.EntryResult

/** Dictionary scan result included in a lookup report. */
data class ReportScan(
    val found: Boolean,
    val start: Int?,
    val end: Int?,
    val matched: String?,
    val entries: List<EntryResult>,
)
