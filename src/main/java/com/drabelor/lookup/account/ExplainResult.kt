/*
 * Bundles an Explanation with an integer charged amount and an AccountCredits value.
 */
package com.drabelor.lookup.account

data class ExplainResult(
    val explanation: Explanation,
    val charged: Int,
    val credits: AccountCredits,
)
