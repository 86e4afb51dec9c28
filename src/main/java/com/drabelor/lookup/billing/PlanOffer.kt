package com.drabelor.lookup.billing

/** A subscription plan offered in the shop. */
data class PlanOffer(
    val planId: String,
    val credits: Int,
    val price: String,
)
