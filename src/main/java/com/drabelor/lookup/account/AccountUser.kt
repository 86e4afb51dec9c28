/*
 * Account record whose email, createdAt, credits and plan must be given; the other fields default
 * to an empty list, null or false.
 */
package com.drabelor.lookup.account

data class AccountUser(
    val email: String,
    val createdAt: String,
    val credits: AccountCredits,
    val plan: String,
    val methods: List<AccountMethod> = emptyList(),
    val purchaseAccountId: String? = null,
    val reports: Boolean = false,
    val aiFeedback: Boolean = false,
    val subscription: SubscriptionInfo? = null,
)
