package com.drabelor.lookup.report

/**
 * The read-only snapshot a lookup report is built from.
 */
data class LookupReportInput(
    val app: ReportApp,
    val device: ReportDevice,
    val surface: ReportSurface,
    val source: ReportSource,
    val passage: ReportPassage,
    val scan: ReportScan,
    val dictionary: ReportDictionary?,
    val translation: ReportTranslation,
    val explanation: ReportExplanation?,
)
