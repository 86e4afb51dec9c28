/*
 * Shows the email dialog's single confirm button, whose action depends on the step: before the
 * code step it sends a code, and during it it verifies the typed code. Both paths share the same
 * address, code, busy and error holders as the Resend action. The caller decides whether each
 * button is enabled through canSend and canVerify.
 */
package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R
import com.drabelor.lookup.account.AccountService
import kotlinx.coroutines.CoroutineScope

/** The email dialog's confirm button - sending the code first, then checking the code that was sent. */
@Composable
private fun EmailSignInDialogButtons(
    codeStep: Boolean,
    scope: CoroutineScope,
    error: MutableState<String?>,
    context: Context,
    purpose: EmailDialogPurpose,
    account: AccountService,
    address: MutableState<String>,
    code: MutableState<String>,
    resendAfter: MutableLongState,
    sentAt: MutableLongState,
    canSend: Boolean,
    onDone: (Boolean) -> Unit,
    canVerify: Boolean,
    now: MutableLongState,
    busy: MutableState<Boolean>,
) {
    // Only one of the two buttons is composed at a time, chosen by codeStep.
    if (!codeStep) {
        TextButton(
            onClick = {
                send(
                    context,
                    purpose,
                    account,
                    address,
                    code,
                    resendAfter,
                    sentAt,
                    now,
                    scope,
                    busy,
                    error,
                )
            },
            enabled = canSend,
        ) {
            Text(stringResource(R.string.email_send_code))
        }
    } else {
        // verify receives onDone so it can report the outcome, and it gets none of the resend
        // timer holders that send uses.
        TextButton(
            onClick = {
                verify(purpose, account, onDone, address, code, scope, context, busy, error)
            },
            enabled = canVerify,
        ) {
            // SIGN_IN gets the sign-in label; any other purpose gets the add label.
            Text(
                if (purpose == EmailDialogPurpose.SIGN_IN) {
                    stringResource(R.string.email_sign_in)
                } else { stringResource(R.string.email_add) },
            )
        }
    }
}
