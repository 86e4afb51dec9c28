package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.R
import com.drabelor.lookup.account.AccountApiException
import com.drabelor.lookup.account.AccountError
import com.drabelor.lookup.account.AccountErrorKind
import com.drabelor.lookup.account.AccountService
import com.drabelor.lookup.account.accountErrorInfo
import com.drabelor.lookup.account.emailLanguage
import com.drabelor.lookup.app
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Length of the emailed verification code. */
private const val EMAIL_CODE_LENGTH = 6

/** The longest address the dialog accepts. */
private const val EMAIL_MAX_LENGTH = 254

/**
 * Whether [text] is, enough, an email address — a local part, an '@',
 * then a domain holding an interior dot, no whitespace, at most
 * [EMAIL_MAX_LENGTH] characters. A plausibility check only: it gates
 * enabling the send action.
 */
fun looksLikeEmail(text: String): Boolean {
    val trimmed = text.trim()
    val at = trimmed.lastIndexOf('@')
    return trimmed.length <= EMAIL_MAX_LENGTH &&
        at > 0 &&
        trimmed.indexOf('.', at) > at + 1 &&
        !trimmed.endsWith('.') &&
        trimmed.none(Char::isWhitespace)
}

/**
 * Signs in with an email, or adds one to the current account: one dialog
 * walking the two-step flow — send a code to the address, then verify it.
 */
@Composable
fun EmailSignInDialog(purpose: EmailDialogPurpose, initialAddress: String, onDone: (changed: Boolean) -> Unit) {
    val context = LocalContext.current
    val account = context.app.account
    val scope = rememberCoroutineScope()

    var address by rememberSaveable { mutableStateOf(initialAddress) }
    var code by rememberSaveable { mutableStateOf("") }
    // The server's resend cooldown in seconds, and when the last code was
    // sent (epoch millis; 0 while no code is sent). Rotation-safe.
    var retryAfterSeconds by rememberSaveable { mutableLongStateOf(0L) }
    var sentAtMillis by rememberSaveable { mutableLongStateOf(0L) }

    // Saveable so the message survives rotation.
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // Not saveable: the scope's coroutines are cancelled with the composition, so after recreation
    // no request is running.
    var working by remember { mutableStateOf(false) }

    // Ticks once a second while a resend cooldown is running — the
    // button's wording counts down with it.
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // With no code sent, both parts are 0, so this is 0 and the ticker loop never runs. A send at
    // 10,000 ms with a 30-second cooldown gives 40,000.
    val resendAtMillis = sentAtMillis + retryAfterSeconds * 1000
    // Restarts on every send, and stops ticking once the cooldown has passed.
    LaunchedEffect(sentAtMillis, retryAfterSeconds) {
        nowMillis = System.currentTimeMillis()
        while (nowMillis < resendAtMillis) {
            delay(1000)
            nowMillis = System.currentTimeMillis()
        }
    }

    val codeSent = sentAtMillis > 0
    val emailValid = looksLikeEmail(address)
    val canSend = !working && emailValid
    // Verify is enabled only with exactly EMAIL_CODE_LENGTH digits.
    val canVerify = !working && code.length == EMAIL_CODE_LENGTH

    // Sends the code, first time and on resend: for signing in or adding,
    // by purpose, then starts the resend cooldown.
    fun send() = act(scope, context, { working = it }, { error = it }) {
        // Only the language of the primary locale is passed on, without its region.
        val locale = context.resources.configuration.locales[0].language
        val cooldown = when (purpose) {
            EmailDialogPurpose.SIGN_IN -> account.startEmailSignIn(address, emailLanguage(locale))
            EmailDialogPurpose.ADD -> account.startAddEmail(address, emailLanguage(locale))
        }
        // Clears any digits typed for an earlier code so they are not verified against the new
        // one.
        code = ""
        retryAfterSeconds = cooldown.toLong()
        sentAtMillis = System.currentTimeMillis()
        // Starts the countdown from exactly the cooldown, so 30 seconds shows 30. A stale value
        // here would briefly show more than the cooldown.
        nowMillis = sentAtMillis
    }

    // Verifies the code for the purpose; on success the dialog reports `true`.
    fun verify() = act(scope, context, { working = it }, { error = it }) {
        when (purpose) {
            EmailDialogPurpose.SIGN_IN -> account.verifyEmailCode(address, code)
            EmailDialogPurpose.ADD -> account.verifyAddEmail(address, code)
        }
        // Reached only if the verify call returned without throwing.
        onDone(true)
    }

    AlertDialog(
        // Not dismissable while a request is running.
        onDismissRequest = { if (!working) onDone(false) },
        confirmButton = {
            if (codeSent) {
                TextButton(onClick = { verify() }, enabled = canVerify) {
                    Text(stringResource(R.string.email_verify))
                }
            } else {
                TextButton(onClick = { send() }, enabled = canSend) {
                    Text(stringResource(R.string.email_send_code))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { onDone(false) }, enabled = !working) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(if (purpose == EmailDialogPurpose.SIGN_IN) R.string.email_title_sign_in else R.string.email_title_add)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!codeSent) {
                    // Step 1: the address.
                    Text(
                        stringResource(if (purpose == EmailDialogPurpose.SIGN_IN) R.string.email_intro_sign_in else R.string.email_intro_add),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedTextField(
                        value = address,
                        onValueChange = { address = it.take(EMAIL_MAX_LENGTH) },
                        enabled = !working,
                        label = { Text(stringResource(R.string.email_address_label)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { if (canSend) send() }),
                        modifier = Modifier
                            .fillMaxWidth()
                            .autofill(AutofillType.EmailAddress) { address = it },
                    )
                } else {
                    // Step 2: the code.
                    Text(
                        stringResource(R.string.email_code_sent, address.trim()),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedTextField(
                        value = code,
                        onValueChange = { value ->
                            code = value.filter { it in '0'..'9' }.take(EMAIL_CODE_LENGTH)
                        },
                        enabled = !working,
                        label = { Text(stringResource(R.string.email_code_label)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { if (canVerify) verify() }),
                        modifier = Modifier.fillMaxWidth().autofill(AutofillType.SmsOtpCode) { value ->
                            // Digits only, truncated to the code's length,
                            // like manual input.
                            code = value.filter { it in '0'..'9' }.take(EMAIL_CODE_LENGTH)
                        },
                    )
                    Column {
                        // Resend, enabled once the cooldown has run out.
                        TextButton(onClick = { send() }, enabled = !working && nowMillis >= resendAtMillis) {
                            // Rounds up so the label never shows 0 while the button is still
                            // disabled. For example, 1500 ms left gives (1500 + 999) / 1000 = 2,
                            // and 1 ms left gives 1.
                            val secondsLeft = (resendAtMillis - nowMillis + 999) / 1000
                            if (secondsLeft > 0) {
                                Text(stringResource(R.string.email_resend_in, secondsLeft))
                            } else {
                                Text(stringResource(R.string.email_resend))
                            }
                        }
                        // Back to step 1.
                        TextButton(
                            onClick = { sentAtMillis = 0; code = ""; error = null },
                            enabled = !working,
                        ) { Text(stringResource(R.string.email_change_address)) }
                    }
                }

                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

/** Runs [block] in [scope] with the dialog's busy/error discipline: busy
 * set and error cleared before, a failure shown as the error text, busy
 * cleared after. Cancellation is passed on. */
private fun act(
    scope: CoroutineScope,
    context: Context,
    setWorking: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    block: suspend () -> Unit,
) {
    scope.launch {
        setWorking(true)
        setError(null)
        try {
            block()
        } catch (cancelled: CancellationException) {
            // Cancellation must be rethrown before the generic catch below. Otherwise a request
            // cut short when the dialog leaves composition would end up as error text.
            throw cancelled
        } catch (error: AccountApiException) {
            setError(emailErrorText(context, error))
        } catch (error: Exception) {
            // Falls back to toString when the exception carries no message.
            setError(context.getString(R.string.account_error_other, error.message ?: error.toString()))
        } finally {
            // Runs on success, failure and cancellation alike, so the dialog never stays stuck
            // busy.
            setWorking(false)
        }
    }
}

/**
 * Makes the field an autofill target of [type]: registers a node in the
 * autofill tree, keeps its bounds in step with the layout, and requests
 * or cancels autofill as the field gains or loses focus.
 */
private fun Modifier.autofill(type: AutofillType, onFill: (String) -> Unit): Modifier = composed {
    // Remembered so the same node stays registered across recompositions; onFill is captured only
    // once.
    val node = remember { AutofillNode(autofillTypes = listOf(type), onFill = onFill) }
    val autofill = LocalAutofill.current
    LocalAutofillTree.current += node
    this
        .onGloballyPositioned { node.boundingBox = it.boundsInWindow() }
        .onFocusChanged {
            // LocalAutofill is null where the platform offers no autofill; the field still works
            // then, only without requests.
            if (autofill != null) {
                if (it.isFocused) autofill.requestAutofillForNode(node)
                else autofill.cancelAutofillForNode(node)
            }
        }
}

/**
 * Null when the server sent no retry delay, so the caller uses the message without a time. The
 * instant is passed on as an ISO-8601 UTC string.
 */
private fun retryTime(error: AccountApiException): String? = error.retryAfterSeconds?.let {
    formatTime(Instant.now().plusSeconds(it.toLong()).toString())
}

/**
 * The error line for the email sign-in and add codes; any other error
 * falls back to the shared account error text.
 */
fun emailErrorText(context: Context, error: AccountApiException): String = when (error.code) {
    "method_in_use" -> context.getString(R.string.email_error_address_in_use)
    "rate_limited" -> retryTime(error)?.let { context.getString(R.string.email_error_rate_limited_until, it) }
        ?: context.getString(R.string.account_error_rate_limited)
    "code_expired" -> context.getString(R.string.email_error_code_expired)
    "email_undeliverable" -> context.getString(R.string.email_error_undeliverable)
    "unavailable" -> context.getString(R.string.email_error_unavailable)
    "too_many_attempts" -> retryTime(error)?.let { context.getString(R.string.email_error_too_many_until, it) }
        ?: context.getString(R.string.email_error_too_many)
    "email_not_allowed" -> context.getString(R.string.email_error_not_allowed)
    "code_invalid" -> error.triesLeft?.let {
        // Zero tries gets its own message. The count is passed twice: once to choose the plural
        // form and once as its argument.
        if (it == 0) context.getString(R.string.email_error_no_tries)
        else context.resources.getQuantityString(R.plurals.email_error_code_invalid, it, it)
    } ?: context.getString(R.string.email_error_code_wrong)
    "invalid_request" -> context.getString(R.string.email_error_invalid)
    else -> accountErrorText(context, accountErrorInfo(error))
}

/** The shared message for an account error, by its kind; any other kind shows the error's own text. */
fun accountErrorText(context: Context, error: AccountError): String = when (error.kind) {
    AccountErrorKind.NETWORK -> context.getString(R.string.account_error_network)
    AccountErrorKind.SERVER, AccountErrorKind.UNAVAILABLE -> context.getString(R.string.account_error_server)
    AccountErrorKind.RATE_LIMITED -> context.getString(R.string.account_error_rate_limited)
    else -> context.getString(R.string.account_error_other, error.message)
}
