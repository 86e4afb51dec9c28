/*
 * Holds one immutable snapshot of an account: sign-in state, email, credits and allowances, which
 * features are offered, purchasable products and plans, and any subscription; being a data class,
 * it gets value equality and copy() for changing single fields.
 */
package com.drabelor.lookup.account

/**
 * The first eight parameters have no defaults and must be supplied on every construction; the rest
 * default to null, false or an empty list, except googleSignInAvailable, which defaults to true.
 */
data class AccountStatus(
    val available: Boolean,
    val state: State,
    val email: String?,
    val credits: AccountCredits?,
    val allowance: Int?,
    val aiEnabled: Boolean?,
    val needsSignIn: Boolean,
    val lastError: AccountError?,
    val method: SignInMethod? = null,
    val methods: List<AccountMethod> = emptyList(),
    val emailSignInAvailable: Boolean = false,
    val googleSignInAvailable: Boolean = true,
    val emailAllowance: Int? = null,
    val explainOffered: Boolean = false,
    val ocrOffered: Boolean = false,
    val ocrCredits: Int? = null,
    val aiLevels: List<AiLevel> = emptyList(),
    val lineCredits: Int? = null,
    val creditProducts: List<CreditProduct> = emptyList(),
    val stripeProducts: List<StripeProduct> = emptyList(),
    val stripePlans: List<StripePlan> = emptyList(),
    // null = no subscription.
    val subscription: SubscriptionInfo? = null,
    val purchaseAccountId: String? = null,
    val reportsOffered: Boolean = false,
    val aiFeedbackOffered: Boolean = false,
) {
    /**
     * The four connection states; the class itself does not check that state agrees with available
     * or needsSignIn.
     */
    enum class State { SIGNED_OUT, CONNECTING, CONNECTED, NOT_CONNECTED }
}
