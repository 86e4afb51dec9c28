package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.account.SignInOffer

import kotlinx.coroutines.CoroutineScope

/** Sign-in buttons for each way the offer allows: Google, then email. */
private class GoogleOfferButtons(
    private val offer: SignInOffer,
    private val scope: CoroutineScope,
    private val app: NotebookApplication,
    private val emailPrefill: MutableState<String>,
    private val emailDialog: MutableState<EmailDialogPurpose?>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val notice: MutableState<String?>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Each button appears only if the offer allows that way, so two, one or no buttons may
        // show.
        if (offer.google) {
            // Disabled while busy is true, so no second sign-in can start from here during an
            // action.
            val enabled = !busy.value
            // The click handler is remembered per scope and app, so recomposing on busy changes
            // reuses it.
            OutlinedButton(
                onClick = remember(scope, app) {{ runAccountAction(scope, busy, message, notice, action = SignInWithGoogleAction(app)::invoke) }},
                enabled = enabled,
                content = { Text(stringResource(R.string.sync_sign_in)) },
            )
        }
        if (offer.email) {
            val enabled = !busy.value
            // Email opens the sign-in dialog rather than running an action, and passes no prefill.
            OutlinedButton(
                onClick = remember(emailPrefill, emailDialog) {{ openEmailDialog(message, notice, emailPrefill, emailDialog, purpose = EmailDialogPurpose.SIGN_IN) }},
                enabled = enabled,
                content = { accountSignInEmailButtonText() },
            )
        }
    }
}
