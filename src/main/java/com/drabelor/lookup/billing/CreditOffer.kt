package com.drabelor.lookup.billing

/** A product offered in the shop, with its display price. */
data class CreditOffer(
    val productId: String,
    val credits: Int,
    val price: String,
)
