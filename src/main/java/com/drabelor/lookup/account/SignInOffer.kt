package com.drabelor.lookup.account

/**
 * What this install can **offer** for Sign-in, *pre-authentication* — so the Account screen can hide a path
 * it can't complete.
 *
 * @param googleUnavailable why the Google button is NOT offered, or `null` when the Google button is offered.
 *   Independent of email.
 */
data class SignInOffer(
    val google: Boolean,
    val email: Boolean,
    val googleUnavailable: GoogleUnavailable?,
) {
    /** True when neither Sign-in method can be offered at all. */
    val none: Boolean get() = !google && !email
}
