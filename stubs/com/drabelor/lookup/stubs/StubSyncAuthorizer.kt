package com.drabelor.lookup.stubs

import android.content.Intent
import com.drabelor.lookup.sync.GoogleAuth
import com.drabelor.lookup.sync.SyncAuthorizer

/**
 * Stand-in for Google's Identity API in runs and tests: grants Drive access for [email] at once,
 * with a token that [DriveStub] reads as that account.
 */
class StubSyncAuthorizer(private val email: String = "learner@example.com") : SyncAuthorizer {
    override fun authorize(email: String?) = GoogleAuth.Authorization.Granted(DriveStub.token(email ?: this.email))

    override fun tokenFromConsent(data: Intent?): String = DriveStub.token(email)

    override fun clearToken(token: String) = Unit
}
