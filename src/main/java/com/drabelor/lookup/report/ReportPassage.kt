/*
 * Passage text for LookupReportInput, with optional start and end positions and a flag marking
 * whether it was edited.
 */
package com.drabelor.lookup.report

data class ReportPassage(
    val text: String,
    val start: Int?,
    val end: Int?,
    val edited: Boolean,
)
