/*
 * Always draws a filled email sign-in button, whatever the offer's email flag says. Its dialog is
 * prefilled with the address taken from the current account status. An outlined Google sign-in
 * button is added only while sync reports signed in and the offer allows Google. Both buttons
 * share one enabled value read from busy.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.account.AccountStatus
import com.drabelor.lookup.account.SignInOffer
import com.drabelor.lookup.sync.SyncStatus

import kotlinx.coroutines.CoroutineScope

/**
 * Email sign-in prefilled with the account's address, plus Google sign-in when sync is signed in
 * and the offer allows Google.
 */
internal class SignInOffers(
    private val emailPrefill: MutableState<String>,
    private val emailDialog: MutableState<EmailDialogPurpose?>,
    private val account: State<AccountStatus>,
    private val offer: SignInOffer,
    private val scope: CoroutineScope,
    private val app: NotebookApplication,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val status: State<SyncStatus>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Reading busy.value during composition makes both buttons recompose, and so enable or
        // disable, whenever busy changes.
        val enabled = !busy.value
        // The key is the account State object, not its value. The lambda reads account.value when
        // clicked, so the prefill is the address current at click time, not at composition time.
        Button(
            onClick = remember(emailPrefill, emailDialog, account) {{ openEmailDialog(message, notice, emailPrefill, emailDialog, purpose = EmailDialogPurpose.SIGN_IN, prefill = emailAddress(account.value)) }},
            enabled = enabled,
            content = { accountSignInEmailButtonText() },
        )
        // Reading status.value here makes the Google button appear or disappear on recomposition
        // as the sync sign-in state changes.
        if (status.value.signedIn && offer.google) {
            // Remembered per scope and app, like the first Google button.
            OutlinedButton(
                onClick = remember(scope, app) {{ runAccountAction(scope, busy, message, notice, action = SignInWithGoogleAction(app)::invoke) }},
                enabled = enabled,
                content = { Text(stringResource(R.string.sync_sign_in)) },
            )
        }
    }
}
