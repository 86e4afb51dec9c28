package com.drabelor.lookup.report

/**
 * The per-section caps for the report.
 */
internal data class Limits(
    val entries: Int,
    val explanationText: Boolean = true,
    val translation: Int = 4000,
    val passage: Int = REPORT_MAX_PASSAGE_LENGTH,
    val trimmed: Boolean = false,
)
