/*
 * Outcomes of a card purchase, which StripePurchases stores as the shop's notice until clearNotice
 * drops it.
 */
package com.drabelor.lookup.billing

import com.drabelor.lookup.account.AccountError

sealed interface PurchaseNotice {
    data class Added(val credits: Int) : PurchaseNotice

    /**
     * Chosen instead of Added when the reconciled purchase is the one opened for a plan.
     */
    data class Subscribed(val credits: Int) : PurchaseNotice

    data object UsedElsewhere : PurchaseNotice

    data object Invalid : PurchaseNotice

    data object Pending : PurchaseNotice

    data object NotPaid : PurchaseNotice

    data object AlreadySubscribed : PurchaseNotice

    data class StoreFailed(val message: String) : PurchaseNotice

    data class Failed(val error: AccountError) : PurchaseNotice
}
