package com.drabelor.lookup.account

/** A live subscription as the server reports it. */
data class SubscriptionInfo(
    val planId: String,
    val credits: Int,
    val status: String,
    val cancelAtPeriodEnd: Boolean,
    val periodEnd: String?,
) {
    /** True only when the status is "active". */
    val active: Boolean get() = status == "active"
}
