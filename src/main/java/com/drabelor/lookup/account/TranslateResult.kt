package com.drabelor.lookup.account

/** A metered translation: the text, what it cost, and what is left. */
data class TranslateResult(
    val translation: String,
    val charged: Int,
    val credits: AccountCredits,
)
