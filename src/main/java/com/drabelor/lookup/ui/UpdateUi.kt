/*
 * Compose screens for the app's update flow. UpdateAbout follows the UpdateManager's state flow
 * and shows text and buttons for each UpdateState, with the buttons calling back into the manager.
 * UpdateDialog offers a found update and leaves the Update and Later choices to its caller. Both
 * show the update through UpdateHeadline, which shows release notes only when notesWorthShowing
 * finds they say more than the headline in the device language or in English.
 */
package com.drabelor.lookup.ui

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.R
import com.drabelor.lookup.update.AvailableUpdate
import com.drabelor.lookup.update.UpdateManager
import com.drabelor.lookup.update.UpdateState
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun UpdateAbout(updates: UpdateManager) {
    // Recomposes on each new state, collecting only while the lifecycle is at least STARTED, the
    // default of collectAsStateWithLifecycle.
    val state by updates.state.collectAsStateWithLifecycle()
    // check is always started in a coroutine from this scope, which is cancelled when UpdateAbout
    // leaves the composition. download and the install calls are passed as plain callbacks.
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Binding the state to a local val lets the is-branches smart-cast it, so current.update
        // can be read below.
        when (val current = state) {
            UpdateState.Idle -> {
                TextButton(onClick = { scope.launch { updates.check(true) } }) { checkForUpdatesLabel() }
            }

            UpdateState.Checking -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text(stringResource(R.string.update_checking))
                }
            }

            UpdateState.UpToDate -> {
                Text(stringResource(R.string.update_up_to_date))
                TextButton(onClick = { scope.launch { updates.check(true) } }) { checkAgainLabel() }
            }

            is UpdateState.Available -> {
                UpdateHeadline(current.update)
                // Only updates flagged mandatory get the extra notice, here and in UpdateDialog
                // alike.
                if (current.update.mandatory) {
                    Text(
                        stringResource(R.string.update_mandatory),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Button(onClick = updates::download) { downloadLabel() }
            }

            is UpdateState.Downloading -> Text(stringResource(R.string.update_downloading))
            is UpdateState.Installing -> Text(stringResource(R.string.update_installing))
            is UpdateState.NeedsPermission -> {
                Text(stringResource(R.string.update_permission))
                Button(onClick = updates::installPending) { installLabel() }
                TextButton(onClick = updates::openInstallSettings) { openInstallSettingsLabel() }
            }

            is UpdateState.Failed -> {
                Text(stringResource(R.string.update_failed), color = MaterialTheme.colorScheme.error)
                // A failure that still carries an update retries the download. One without an
                // update runs the check again, the same way the Idle and UpToDate buttons do.
                TextButton(
                    onClick = {
                        if (current.update != null) updates.download() else scope.launch { updates.check(true) }
                    },
                ) { retryLabel() }
            }
        }
    }
}

/**
 * Offers a found update, with Update and Later side by side. Dismissing the dialog counts as Later.
 */
@Composable
fun UpdateDialog(
    update: AvailableUpdate,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
) {
    // A back press or an outside tap calls onLater, so the caller cannot tell a dismissal from the
    // Later button.
    AlertDialog(
        onDismissRequest = onLater,
        confirmButton = { TextButton(onClick = onUpdate) { updateLabel() } },
        dismissButton = { TextButton(onClick = onLater) { laterLabel() } },
        title = { titleLabel() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                UpdateHeadline(update)
                if (update.mandatory) {
                    Text(
                        stringResource(R.string.update_mandatory),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The Wi-Fi hint is shown for every update, mandatory or not.
                Text(
                    stringResource(R.string.update_wifi_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
    )
}

/**
 * A found update's headline and, when they add something, its notes.
 */
@Composable
private fun UpdateHeadline(update: AvailableUpdate) {
    val appName = stringResource(R.string.app_name)
    val headline = stringResource(R.string.update_available_text, appName, update.versionName)
    // The English headline too, so notes that merely repeat the headline in either language are dropped.
    val englishHeadline = englishUpdateHeadline(appName, update.versionName)
    Text(headline)
    // A null result means the notes add nothing, so only the headline is shown.
    notesWorthShowing(update.notes, listOf(headline, englishHeadline))?.let { notes ->
        Text(notes, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The headline as it reads in English, whatever language the device is set to.
 */
@Composable
private fun englishUpdateHeadline(
    appName: String,
    versionName: String,
): String {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Keyed on the configuration, app name and version, so the English context and string are
    // rebuilt only when one of these changes.
    return remember(configuration, appName, versionName) {
        // Copies the configuration first, so the one the composition shares is not changed to
        // English.
        val english = Configuration(configuration).apply { setLocale(Locale.ENGLISH) }
        // The context built from the English configuration resolves the resource in English,
        // whatever locale the device uses.
        context.createConfigurationContext(english).getString(R.string.update_available_text, appName, versionName)
    }
}

/**
 * [notes] trimmed, or null when they are blank or say the same as one of [headlines], ignoring case,
 * runs of whitespace and trailing punctuation.
 */
internal fun notesWorthShowing(
    notes: String?,
    headlines: List<String>,
): String? {
    // Both the notes and each headline go through this before comparing. "New version 2.0!" and
    // "new   version 2.0" both become "new version 2.0" and count as the same. Locale.ROOT keeps
    // lowercasing the same on every device locale.
    fun plain(text: String): String =
        text.trim()
            .trimEnd('.', '。', '!', '！')
            .replace(Regex("""\s+"""), " ")
            .lowercase(Locale.ROOT)

    // Null, empty and whitespace-only notes all return null here, before any comparison.
    val trimmed = notes?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Returns the trimmed notes as written, not their normalized form. With an empty headlines
    // list, any() is false and the notes are always kept.
    return trimmed.takeUnless { headlines.any { plain(it) == plain(trimmed) } }
}

// The button and title labels of the update screens.
@Composable
private fun checkForUpdatesLabel() = Text(stringResource(R.string.update_check))

@Composable
private fun checkAgainLabel() = Text(stringResource(R.string.update_check_again))

@Composable
private fun downloadLabel() = Text(stringResource(R.string.update_download))

@Composable
private fun installLabel() = Text(stringResource(R.string.update_install))

@Composable
private fun openInstallSettingsLabel() = Text(stringResource(R.string.update_open_settings))

/**
 * The retry label uses the shared action_retry string, not one of the update strings.
 */
@Composable
private fun retryLabel() = Text(stringResource(R.string.action_retry))

@Composable
private fun updateLabel() = Text(stringResource(R.string.update_now))

@Composable
private fun laterLabel() = Text(stringResource(R.string.update_later))

/**
 * The dialog title reuses the update notification's title string.
 */
@Composable
private fun titleLabel() = Text(stringResource(R.string.update_notification_title))
