package com.drabelor.lookup.account

/**
 * The shape of the server's `signIn` config — which Sign-in methods a server-backed install may OFFER.
 *
 * [GOOGLE_ONLY] is the default when the server omits `signIn`.
 */
data class SignInOptions(val google: Boolean, val email: Boolean) {
    /**
     * Data class equality makes any parsed google=true, email=false config equal GOOGLE_ONLY.
     */
    companion object {
        /** Google-only. */
        val GOOGLE_ONLY = SignInOptions(google = true, email = false)
    }
}
