package com.drabelor.lookup.account

/** A credit top-up product and its price. */
data class StripeProduct(
    val id: String,
    val credits: Int,
    val amount: Int,
    val currency: String,
)
