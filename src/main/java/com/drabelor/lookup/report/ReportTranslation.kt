package com.drabelor.lookup.report

/**
 * The report viewer's reading of a translation.
 * [fromPage] is true when the text is the entry's own translation rather than one fetched now.
 */
data class ReportTranslation(
    val shown: Boolean,
    val state: String,
    val engine: String?,
    val level: String?,
    val model: String?,
    val target: String,
    val text: String?,
    val error: String?,
    val fromPage: Boolean = false,
)
