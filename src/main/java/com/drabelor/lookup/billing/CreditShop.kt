package com.drabelor.lookup.billing

/**
 * The shop, as UI state.
 *
 * `notice` is a [PurchaseNotice] rather than text.
 */
data class CreditShop(
    val offers: List<CreditOffer> = emptyList(),
    val busy: Boolean = false,
    val notice: PurchaseNotice? = null,
    val plans: List<PlanOffer> = emptyList(),
)
