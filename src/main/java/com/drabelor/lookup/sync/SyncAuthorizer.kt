package com.drabelor.lookup.sync

import android.content.Intent

/** The authorization half of the sync source: consent, token acquisition and revocation. */
interface SyncAuthorizer {
    /** Authorize sync with the account [email]; the result says whether consent is still needed. */
    fun authorize(email: String?): GoogleAuth.Authorization

    /** The access token carried by a consent result. */
    fun tokenFromConsent(data: Intent?): String

    /** Drop a dead/revoked token from the cache. */
    fun clearToken(token: String)
}
