package com.drabelor.lookup.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import com.drabelor.lookup.sync.SyncService

/**
 * Starts sign-in to sync: if the service hands back an intent that needs the user's consent,
 * it is launched through [consent]; otherwise [then] runs right away.
 */
internal class SignInToSync(
    private val sync: SyncService,
    private val consent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val then: suspend () -> Unit,
) {
    suspend operator fun invoke() {
        // then() runs only when beginSignIn returns null; launch returns Unit, so the elvis never
        // falls through after the consent intent is launched.
        sync.beginSignIn()?.let { consent.launch(IntentSenderRequest.Builder(it.intentSender).build()) } ?: then()
    }
}
