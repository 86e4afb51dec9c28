@file:JvmName("SignInOfferKt")

package com.drabelor.lookup.account

import com.drabelor.lookup.sync.PlayServices

/**
 * Decides the [SignInOffer]:
 *
 *  - Google is not offered when Play Services is missing ([GoogleUnavailable.NO_PLAY_SERVICES]) or switched
 *    off ([GoogleUnavailable.PLAY_SERVICES_OFF]), or when the account server is available but doesn't publish
 *    Google sign-in ([GoogleUnavailable.SERVER]).
 *  - Email is offered only on an available server that publishes it ([AccountStatus.emailSignInAvailable]).
 */
fun signInOffer(account: AccountStatus, playServices: PlayServices): SignInOffer {
    // Play Services checks come first, so that reason wins even when the server also omits Google.
    val googleUnavailable = when {
        playServices == PlayServices.MISSING -> GoogleUnavailable.NO_PLAY_SERVICES
        playServices == PlayServices.OFF -> GoogleUnavailable.PLAY_SERVICES_OFF
        // Only applies when the server is available; an unavailable server still leaves Google
        // offered.
        account.available && !account.googleSignInAvailable -> GoogleUnavailable.SERVER
        else -> null
    }
    val emailAvailable = account.available && account.emailSignInAvailable
    return SignInOffer(
        google = googleUnavailable == null,
        email = emailAvailable,
        googleUnavailable = googleUnavailable,
    )
}
