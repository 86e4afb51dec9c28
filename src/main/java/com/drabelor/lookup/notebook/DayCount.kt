/*
 * Pairs a calendar date, as a java.time.LocalDate, with an integer count.
 */
package com.drabelor.lookup.notebook

import java.time.LocalDate

data class DayCount(
    val day: LocalDate,
    val count: Int,
)
