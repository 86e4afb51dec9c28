package com.drabelor.lookup.account

/**
 * A purchase's outcome: the credits granted and the resulting balance.
 */
data class PurchaseResult(
    val granted: Int,
    val credits: AccountCredits,
)
