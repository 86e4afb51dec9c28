package com.drabelor.lookup.billing

/** What the store reported back for a purchase attempt. */
sealed interface PurchaseUpdate {
    /**
     * One update may hold several purchases, each still needing its own state check.
     */
    data class Purchased(val purchases: List<StorePurchase>) : PurchaseUpdate
    data object Canceled : PurchaseUpdate
    data object AlreadyOwned : PurchaseUpdate
    data class Failed(val message: String) : PurchaseUpdate
}
