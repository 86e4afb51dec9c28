/*
 * Starts sign-in and, when the sync component returns a pending consent step, launches its intent
 * sender through the given activity-result launcher.
 */
package com.drabelor.lookup.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import com.drabelor.lookup.NotebookApplication

private suspend fun launchConsent(
    app: NotebookApplication,
    consent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
) {
    // A null return means no consent screen is needed, so nothing is launched.
    app.sync.beginSignIn()?.let {
        consent.launch(IntentSenderRequest.Builder(it.intentSender).build())
    }
}
