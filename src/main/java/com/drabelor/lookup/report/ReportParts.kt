package com.drabelor.lookup.report

/** Which sections to include. */
data class ReportParts(
    val passage: Boolean = true,
    val results: Boolean = true,
    val translation: Boolean = true,
)
