package com.drabelor.lookup.report

import com.drabelor.lookup.account.Explanation

/** The explanation part of the report. */
data class ReportExplanation(
    val state: String,
    val word: String?,
    val explanation: Explanation?,
    val error: String?,
)
