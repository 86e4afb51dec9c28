package com.drabelor.lookup.billing

import android.app.Activity

/**
 * The Play Billing operations this app uses, behind an interface.
 *
 * Every operation except [setListener] is a `suspend`.
 */
interface PlayStore {

    /** Subscribe to the purchases as they update. */
    fun setListener(listener: (PurchaseUpdate) -> Unit)

    /** Product id → price. */
    suspend fun prices(productIds: List<String>): Map<String, String>

    /** Open the purchase flow. */
    @Throws(PlayStoreException::class)
    suspend fun launch(
        activity: Activity,
        productId: String,
        accountId: String,
    ): PurchaseUpdate?

    /** The purchases Play still holds. */
    suspend fun purchases(): List<StorePurchase>

    /** Consume a purchase by its token. */
    suspend fun consume(token: String)
}
