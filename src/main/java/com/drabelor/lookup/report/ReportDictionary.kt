/*
 * Dictionary details for LookupReportInput: only version is required, and that input's dictionary
 * field may itself be null.
 */
package com.drabelor.lookup.report

data class ReportDictionary(
    val version: String,
    val retrievedAt: String?,
    val entryCount: Int?,
    val glossLanguage: String?,
)
