/*
 * Pairs used and left counts as one value with data-class equality.
 */
package com.drabelor.lookup.ui

internal data class PaidCreditUsage(
    val used: Int,
    val left: Int,
)
