/*
 * Carries the app's version name, numeric version code and language into LookupReportInput.
 */
package com.drabelor.lookup.report

data class ReportApp(
    val versionName: String,
    val versionCode: Long,
    val language: String,
)
