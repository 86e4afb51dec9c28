package com.drabelor.lookup.account

/**
 * A Stripe checkout the server holds open: [url] is where the user pays, [purchaseId]
 * identifies the purchase.
 */
data class StripeCheckout(val url: String, val purchaseId: String)
