package com.drabelor.lookup.account

/**
 * A subscription tier the server sells through Stripe.
 */
data class StripePlan(
    val id: String,
    val credits: Int,
    val amount: Int,
    val currency: String,
)
