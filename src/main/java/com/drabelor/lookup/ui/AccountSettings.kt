/*
 * Builds the account and sync section of the settings screen in Compose: the account with its
 * sign-in ways, Drive sync with its devices and pending deletions, and backup export and import.
 * The account and sync parts share one AccountUi, remembered per composition. Its busy flag
 * disables their buttons, and its message and notice show under both parts; backup keeps a message
 * of its own. Actions reach the coroutine scope through AccountUi.run. The activity launchers are
 * registered in rememberAccountUi and stored on AccountUi, so it must be called before any part
 * reads consent or askGoogleConsent.
 */
package com.drabelor.lookup.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.account.AccountCredits
import com.drabelor.lookup.account.AccountStatus
import com.drabelor.lookup.account.GoogleUnavailable
import com.drabelor.lookup.account.SignInMethod
import com.drabelor.lookup.account.accountErrorInfo
import com.drabelor.lookup.account.signInOffer
import com.drabelor.lookup.app
import com.drabelor.lookup.sync.MergedDevice
import com.drabelor.lookup.sync.PlayServices
import com.drabelor.lookup.sync.SyncStatus
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The address the account signs in with by email, or an empty string. */
fun emailAddress(account: AccountStatus): String =
    account.methods.firstOrNull { it.type == SignInMethod.EMAIL }?.email ?: account.email.orEmpty()

/** The toast after a sync merged other phones' changes; empty when nothing changed. */
fun syncedNotice(context: Context, outcomes: List<MergedDevice>): String =
    outcomes.filterNot { it.summary.isEmpty }.joinToString("\n") { device ->
        val words = device.summary.entries
        // Devices whose summary is empty are dropped before joining. With two devices where only
        // one changed words, the toast is one line; if none changed, joining the empty list gives
        // an empty string.
        context.getString(R.string.sync_merged, device.name, words.added, words.updated, words.deleted)
    }

/** Opens the email dialog for [purpose], prefilled with [prefill], clearing the last message and notice. */
internal fun openEmailDialog(
    message: MutableState<String?>,
    notice: MutableState<String?>,
    emailPrefill: MutableState<String>,
    emailDialog: MutableState<EmailDialogPurpose?>,
    purpose: EmailDialogPurpose,
    prefill: String = "",
) {
    // Clearing both first keeps the previous action's error or notice from showing while the
    // dialog is open.
    message.value = null
    notice.value = null
    emailPrefill.value = prefill
    // Set last: a non-null emailDialog is what makes rememberAccountUi show the dialog, and the
    // dialog reads emailPrefill when it does.
    emailDialog.value = purpose
}

/** Runs one account or sync action in [scope] with the section's busy flag, message and notice. */
internal fun runAccountAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    notice: MutableState<String?>,
    action: suspend () -> Unit,
) {
    // The identity function goes to runAction as its second argument, and the block runAction
    // returns is what the launched coroutine runs. Every account action therefore works with the
    // same busy, message and notice states.
    scope.launch(block = runAction(action, { it }, busy, message, notice))
}

/**
 * Links Google to the signed-in account. Without an ID token Google's own consent is asked
 * through [askGoogleConsent] when it has one to show.
 */
internal suspend fun addGoogle(
    application: NotebookApplication,
    context: Context,
    askGoogleConsent: Ref.ObjectRef<(Intent) -> Unit>,
    addingGoogle: MutableState<Boolean>,
    notice: MutableState<String?>,
    message: MutableState<String?>,
) {
    // Cleared before the call, so the flag is off again even when adding Google throws.
    addingGoogle.value = false
    try {
        // False means no ID token came back; then the pending Google consent intent, if there is
        // one, is handed to the launcher held in askGoogleConsent.
        if (application.account.addGoogle()) {
            notice.value = context.getString(R.string.account_google_added)
        } else {
            // The launcher call returns Unit, never null, so the no-token message is set only when
            // pendingConsent is null. The call relies on rememberAccountUi having assigned
            // askGoogleConsent.element.
            application.googleAuth.pendingConsent?.let { askGoogleConsent.element(it) }
                ?: run { message.value = context.getString(R.string.account_google_no_token) }
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so a cancelled scope ends the coroutine instead of showing up as an account
        // error.
        throw cancelled
    } catch (error: Exception) {
        // Any other failure becomes the section's error message; the notice is not cleared here.
        message.value = accountErrorText(context, accountErrorInfo(error))
    }
}

/** The state the account and sync parts share: busy flag, error message, notice and the email dialog. */
internal class AccountUi(val scope: CoroutineScope) {
    val busy = mutableStateOf(false)
    val message = mutableStateOf<String?>(null)
    val notice = mutableStateOf<String?>(null)
    val emailPrefill = mutableStateOf("")
    val emailDialog = mutableStateOf<EmailDialogPurpose?>(null)
    /**
     * True while a sync sign-in was started only to add Google, so the consent's result can go on
     * to add it; addGoogle turns it off first thing.
     */
    val addingGoogle = mutableStateOf(false)
    /**
     * A holder rather than a plain lambda, so helpers given it once still reach the launcher that
     * rememberAccountUi assigns on each composition.
     */
    val askGoogleConsent = Ref.ObjectRef<(Intent) -> Unit>()
    /**
     * Assigned in rememberAccountUi; reading it before that first composition throws
     * UninitializedPropertyAccessException.
     */
    lateinit var consent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>

    /**
     * Every account and sync action goes through here, so they all share this object's busy flag,
     * message and notice.
     */
    fun run(action: suspend () -> Unit) = runAccountAction(scope, busy, message, notice, action)
}

/** The account UI state with its consent launchers; the email dialog shows while one is open. */
@Composable
internal fun rememberAccountUi(): AccountUi {
    val context = LocalContext.current
    val app = context.app
    val scope = rememberCoroutineScope()
    // remember keeps one AccountUi, and with it its states, across recompositions; the scope
    // passed in is the one rememberCoroutineScope keeps for this composition.
    val ui = remember { AccountUi(scope) }
    // Google's consent for the ID token: the account is refreshed once it is given.
    val idTokenConsent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The ActivityResult is ignored: the account is refreshed whether consent was given or
        // cancelled.
        ui.run(refreshAccountAction(app))
    }
    // Reassigned on each recomposition, so the holder always points at the launcher of the current
    // composition.
    ui.askGoogleConsent.element = intentLauncher(idTokenConsent)
    // The sync sign-in's consent result goes to consentAction together with addingGoogle and the
    // add-Google pieces, so a consent started for adding Google can go on with it.
    ui.consent = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        ui.run(consentAction(app.sync, result, ui.addingGoogle, app, context, ui.askGoogleConsent, ui.notice, ui.message))
    }
    // The dialog is part of this composition whenever emailDialog holds a purpose, so callers of
    // rememberAccountUi get it drawn without placing it themselves.
    ui.emailDialog.value?.let { purpose ->
        EmailSignInDialog(purpose, ui.emailPrefill.value) { changed ->
            ui.emailDialog.value = null
            // The dialog closes either way. Only a changed result sets a notice: the signed-in
            // text for SIGN_IN, and the email-added text for any other purpose.
            if (changed) {
                ui.notice.value = context.getString(
                    if (purpose == EmailDialogPurpose.SIGN_IN) R.string.account_signed_in else R.string.account_email_added,
                )
            }
        }
    }
    return ui
}

/** The section's last error in the error colour, or its last notice. */
@Composable
internal fun AccountMessages(ui: AccountUi) {
    // Both can show at once, with the error above the notice.
    ui.message.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    ui.notice.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}

/** The ways to sign in this install offers: Google through the sync sign-in, and email. */
@Composable
internal fun SignInChoices(ui: AccountUi, account: AccountStatus, syncStatus: State<SyncStatus>) {
    val context = LocalContext.current
    val app = context.app
    // Keyed on account, so signInOffer and the Play services check run again only when the account
    // status changes, not on every recomposition.
    val offer = remember(account) { signInOffer(account, PlayServices.check(context)) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Google sign-in rides on the sync sign-in; once sync is signed in the account's own
        // Google sign-in is offered.
        if (offer.google && !syncStatus.value.signedIn) {
            // Shown only while Google is offered and sync is signed out, and disabled while a sync
            // sign-in is already under way.
            Button(
                onClick = { ui.run(SignInToSync(app.sync, ui.consent, signInToSyncAction())::invoke) },
                enabled = !ui.busy.value && !syncStatus.value.signingIn,
            ) { SignInLabel(syncStatus) }
        }
        // Google goes to these buttons only once sync is signed in. Before that, the sync sign-in
        // button above stands in for it, so at most one Google choice shows.
        val buttons = GoogleOfferButtons(
            offer.copy(google = offer.google && syncStatus.value.signedIn),
            ui.scope, app, ui.emailPrefill, ui.emailDialog, ui.busy, ui.message, ui.notice,
        )
        with(buttons) { Content() }
    }
    // The reason shows below the buttons whenever the offer has one. The when is used as a value,
    // so it must cover every GoogleUnavailable value, and it names all three.
    offer.googleUnavailable?.let { reason ->
        Text(
            stringResource(
                when (reason) {
                    GoogleUnavailable.NO_PLAY_SERVICES -> R.string.account_google_no_play
                    GoogleUnavailable.PLAY_SERVICES_OFF -> R.string.account_google_play_off
                    GoogleUnavailable.SERVER -> R.string.account_google_server
                },
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The Account and sync section: the account, Drive sync and the backup file. */
@Composable
internal fun SyncSettings(app: NotebookApplication) {
    val ui = rememberAccountUi()
    val syncStatus = app.sync.status.collectAsStateWithLifecycle()
    // Reads the server's config too, so the email offer is known while signed out.
    LaunchedEffect(Unit) { runCatching { refreshAccountAction(app)() } }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The account part appears only when the account service reports itself available; sync,
        // messages and backup always show.
        if (app.account.status().available) AccountPart(app, ui, syncStatus)
        SyncPart(app, ui, syncStatus)
        // Placed after both parts, so an outcome from either one shows in the same spot beneath
        // the sync controls.
        AccountMessages(ui)
        BackupPart(app)
    }
}

@Composable
private fun AccountPart(app: NotebookApplication, ui: AccountUi, syncStatus: State<SyncStatus>) {
    val context = LocalContext.current
    val accountState = app.account.status.collectAsStateWithLifecycle()
    val account = accountState.value
    var deleting by remember { mutableStateOf(false) }
    SectionLabel(stringResource(R.string.account_title))
    // Order matters: signed out is tested before needsSignIn, and the else branch covers
    // connecting and every other state.
    when {
        account.state == AccountStatus.State.SIGNED_OUT -> {
            Text(stringResource(R.string.account_intro), style = MaterialTheme.typography.bodyMedium)
            SignInChoices(ui, account, syncStatus)
        }
        account.needsSignIn -> {
            Text(stringResource(R.string.account_needs_sign_in), style = MaterialTheme.typography.bodyMedium)
            // Unlike in SignInChoices, the offer here is computed again on every recomposition.
            val offers = SignInOffers(
                ui.emailPrefill, ui.emailDialog, accountState, signInOffer(account, PlayServices.check(context)),
                ui.scope, app, ui.busy, ui.message, ui.notice, syncStatus,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { with(offers) { Content() } }
        }
        else -> {
            Text(
                if (account.state == AccountStatus.State.CONNECTING) stringResource(R.string.account_connecting)
                else stringResource(R.string.account_signed_in_as, account.email ?: emailAddress(account)),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The credits row shows only once credits are known.
            account.credits?.let { CreditsLeftRow(it) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Adding an email is offered only while no sign-in method is of type EMAIL.
                if (account.methods.none { it.type == SignInMethod.EMAIL }) {
                    OutlinedButton(
                        onClick = { openEmailDialog(ui.message, ui.notice, ui.emailPrefill, ui.emailDialog, EmailDialogPurpose.ADD) },
                        enabled = !ui.busy.value,
                    ) { Text(stringResource(R.string.account_add_email)) }
                }
                if (!app.account.hasGoogle()) {
                    // With sync signed in, the add action runs at once. Otherwise it is passed to
                    // SignInToSync as what follows the sign-in, and addingGoogle marks that the
                    // consent result should carry it on.
                    OutlinedButton(onClick = {
                        val add = addGoogleConsentAction(app, context, ui.askGoogleConsent, ui.addingGoogle, ui.notice, ui.message)
                        if (app.sync.isSignedIn()) ui.run(add) else {
                            // The consent's result goes on with adding Google.
                            ui.addingGoogle.value = true
                            ui.run(SignInToSync(app.sync, ui.consent, add)::invoke)
                        }
                    }, enabled = !ui.busy.value) { Text(stringResource(R.string.account_add_google)) }
                }
                OutlinedButton(onClick = { ui.run { signOutAccount(app) } }, enabled = !ui.busy.value) {
                    Text(stringResource(R.string.account_sign_out))
                }
                // Only opens the confirmation; the account is deleted from the dialog's confirm
                // button.
                TextButton(
                    onClick = { deleting = true },
                    enabled = !ui.busy.value,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text(stringResource(R.string.account_delete)) }
            }
        }
    }
    // Shown in every state, below the buttons.
    account.lastError?.let {
        Text(accountErrorText(context, it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    if (deleting) {
        ConfirmDialog(R.string.account_delete_title, R.string.account_delete_text, onDismiss = { deleting = false }) {
            // withGoogle is true only for an account whose sign-in method is GOOGLE, read from the
            // status this composition saw.
            val withGoogle = account.method == SignInMethod.GOOGLE
            ui.run(DeleteAccountAction(app, context, withGoogle, app.sync, ui.message, ui.notice)::invoke)
        }
    }
}

@Composable
private fun SyncPart(app: NotebookApplication, ui: AccountUi, statusState: State<SyncStatus>) {
    val sync = app.sync
    val status = statusState.value
    var deletingAll by remember { mutableStateOf(false) }
    SectionLabel(stringResource(R.string.sync_title))
    // While signed out, the part is just the intro and the sign-in button; the early return skips
    // everything below.
    if (!status.signedIn) {
        Text(stringResource(R.string.sync_intro), style = MaterialTheme.typography.bodyMedium)
        Button(
            onClick = { ui.run(SignInToSync(sync, ui.consent, signInToSyncAction())::invoke) },
            enabled = !ui.busy.value && !status.signingIn,
        ) { SignInLabel(statusState) }
        return
    }
    Text(stringResource(R.string.sync_signed_in_as, status.account.orEmpty()), style = MaterialTheme.typography.bodyMedium)
    Text(
        when {
            // Syncing takes precedence over the last sync time; without a lastSyncAt, the
            // never-synced text shows.
            status.syncing -> stringResource(R.string.sync_syncing)
            status.lastSyncAt != null -> stringResource(R.string.sync_last, dateAndTime(status.lastSyncAt))
            else -> stringResource(R.string.sync_never)
        },
        style = MaterialTheme.typography.bodySmall,
    )
    status.lastError?.let {
        Text(stringResource(R.string.sync_error, it.message), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    // A signed-in sync that still needs sign-in gets its own button to sign in again, next to the
    // usual sync buttons.
    if (status.needsSignIn) {
        Button(onClick = { ui.run(SignInToSync(sync, ui.consent, signInToSyncAction())::invoke) }, enabled = !ui.busy.value) {
            syncSignInAgainButtonText()
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { SyncButtons(sync, ui.busy, statusState) }
    // The switch shows status.screenshots, so it moves only once the status reflects the change
    // made through screenshotsSetter.
    SwitchRow(stringResource(R.string.sync_screenshots), status.screenshots, screenshotsSetter(sync))
    // Deletions another phone made, waiting for this phone's answer.
    status.deletions.forEach { question ->
        Text(stringResource(R.string.sync_deletion_text, question.deviceName, question.deleted, question.live))
        // Each question gets its own answer buttons, all sharing the busy flag.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { DeletionButtons(sync, question, ui.busy) }
    }
    Text(stringResource(R.string.sync_devices), style = MaterialTheme.typography.titleSmall)
    Text(stringResource(R.string.sync_this_device, status.deviceName), style = MaterialTheme.typography.bodySmall)
    // Other devices, each with its last change time and its error if any; this phone is listed
    // above, without a remove button.
    status.devices.forEach { device ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(device.name)
                device.modifiedTime?.let { Text(dateAndTime(it), style = MaterialTheme.typography.bodySmall) }
                device.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
            // Each removal runs as a shared action, and every remove button's enabled state
            // follows the same busy flag.
            TextButton(onClick = { ui.run { removeSyncDevice(sync, device) } }, enabled = !ui.busy.value) {
                Text(stringResource(R.string.sync_device_remove))
            }
        }
    }
    TextButton(
        onClick = { deletingAll = true },
        enabled = !ui.busy.value,
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) { Text(stringResource(R.string.sync_delete_all)) }
    // Deleting all sync data waits for the confirm dialog, just like deleting the account.
    if (deletingAll) {
        ConfirmDialog(R.string.sync_delete_all_title, R.string.sync_delete_all_text, onDismiss = { deletingAll = false }) {
            ui.run { deleteAllSyncData(sync) }
        }
    }
}

/** Export the notebook to a file, or import one after a preview of what it would change. */
@Composable
private fun BackupPart(app: NotebookApplication) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Backup keeps its own message, apart from the account UI's.
    val backupMessage = remember { mutableStateOf<String?>(null) }
    // Holds an import that has been read but not yet merged. Each change re-keys the
    // DisposableEffect below, so the effect for the previous import is disposed, and the current
    // one is disposed when the section leaves the composition.
    val pending = remember { mutableStateOf<PendingImport?>(null) }
    // The picker returns null when the user backs out, and then nothing runs.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let { scope.launch { exportBackup(context, backupMessage, app, it) } }
    }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { scope.launch { runBackupImport(context, backupMessage, app, it, pending) } }
    }
    // A pending import left unmerged has its staged files removed.
    DisposableEffect(pending.value) { PendingImportDisposable(pending.value, app) }
    SectionLabel(stringResource(R.string.settings_backup_title))
    Text(stringResource(R.string.settings_backup_intro), style = MaterialTheme.typography.bodyMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { exporter.launch(context.getString(R.string.settings_backup_file_name)) }) {
            Text(stringResource(R.string.settings_backup_export))
        }
        // Accepts zip and JSON backups, plus octet-stream for files whose type the provider does
        // not know.
        OutlinedButton(onClick = { importer.launch(arrayOf("application/zip", "application/json", "application/octet-stream")) }) {
            Text(stringResource(R.string.settings_backup_import))
        }
    }
    backupMessage.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    pending.value?.let { import ->
        val words = import.summary.entries
        val collections = import.summary.collections
        // Dismissing by tapping outside sets pending to null without marking merging, so the
        // staged files are removed as for an unmerged import.
        AlertDialog(
            onDismissRequest = { pending.value = null },
            title = { Text(stringResource(R.string.import_pending_title)) },
            text = {
                Text(
                    stringResource(
                        R.string.import_pending_text,
                        words.added, words.updated, words.deleted,
                        collections.added, collections.updated, collections.deleted,
                        import.imagesAdded,
                    ),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    // Marked before it is let go, so the dispose leaves its staged files to the merge.
                    import.merging = true
                    pending.value = null
                    scope.launch { importBackup(context, backupMessage, app, import) }
                }) { Text(stringResource(R.string.import_pending_merge)) }
            },
            dismissButton = { PendingImportButton(pending) },
        )
    }
}

/** A yes/no question whose yes is drawn in the error colour. */
@Composable
internal fun ConfirmDialog(title: Int, text: Int, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // onDismiss runs before onConfirm so the dialog is closed first; the confirm label is always
    // the delete text, and every caller here uses it for a deletion.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = { Text(stringResource(text)) },
        confirmButton = {
            TextButton(
                onClick = { onDismiss(); onConfirm() },
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { Text(stringResource(R.string.action_delete)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { SyncCancelLabel() } },
    )
}

/** The credits left, with the button to get more (out of credits when none are left). */
@Composable
internal fun CreditsLeftRow(credits: AccountCredits) {
    // With zero left, the button takes its out-of-credits form. left is passed twice to
    // pluralStringResource, once to pick the plural form and once as the format argument.
    val left = creditsLeft(credits)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(pluralStringResource(R.plurals.account_credits_left, left, left), Modifier.weight(1f))
        GetCreditsButton(outOfCredits = left == 0)
    }
}

/** A labelled switch filling the row. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // weight(1f) lets the label take the free width, pushing the switch to the end of the row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** An ISO instant as the local date and time. */
internal fun dateAndTime(iso: String): String = listOfNotNull(formatDate(iso), formatTime(iso)).joinToString(" ")
