package com.drabelor.lookup.account

/**
 * The non-secret config the sync server publishes: the install's daily allowance, an optional credits URL,
 * two optional **legal** URLs (the public **privacy** policy and **terms** of service), and the effective
 * [ai]. No secrets travel to the device.
 */
data class ServerConfig(
    val allowance: Int,
    val creditsUrl: String?,
    /** Optional public **Privacy Policy** URL. */
    val privacyUrl: String?,
    /** Optional public **Terms of Service** URL. */
    val termsUrl: String?,
    val ai: ServerAi,
    /**
     * Which Sign-in methods this install publishes ([SignInOptions]). **Defaults to Google-only** when the
     * field is omitted.
     */
    val signIn: SignInOptions = SignInOptions.GOOGLE_ONLY,
    /**
     * The **configured** daily email-account allowance. **null** when the field is omitted.
     */
    val emailAllowance: Int? = null,
    /**
     * The **credit-pack products** published by the server. Empty when the field is omitted.
     */
    val creditProducts: List<CreditProduct> = emptyList(),
    /**
     * The **subscription products** published by the server. Empty when the field is omitted.
     */
    val stripeProducts: List<StripeProduct> = emptyList(),
    /**
     * The subscription **plans** published by the server. Empty when the field is omitted.
     */
    val stripePlans: List<StripePlan> = emptyList(),
)
