/*
 * Wraps the shared send routine as a no-argument function value, so the Resend button can trigger
 * a send without knowing its many inputs. The dialog's context, account service, state holders and
 * coroutine scope are captured once and handed to send on every tap.
 */
package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.drabelor.lookup.account.AccountService
import kotlinx.coroutines.CoroutineScope

// The Resend button's action: sends a new code to the address.
private class EmailResendAction(
    private val context: Context,
    private val purpose: EmailDialogPurpose,
    private val account: AccountService,
    private val address: MutableState<String>,
    private val code: MutableState<String>,
    private val resendAfter: MutableLongState,
    private val sentAt: MutableLongState,
    private val now: MutableLongState,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * The holders are passed rather than their values, so each tap reads the address and code as
     * they stand at that moment.
     */
    override fun invoke() = send(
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
}
