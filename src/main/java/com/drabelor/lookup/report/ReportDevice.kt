/*
 * Carries the device's release string, API level and model into LookupReportInput.
 */
package com.drabelor.lookup.report

data class ReportDevice(
    val release: String,
    val apiLevel: Int,
    val model: String,
)
