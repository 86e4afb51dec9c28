package com.drabelor.lookup.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.R
import com.drabelor.lookup.app
import com.drabelor.lookup.dictionary.DictionaryStatus
import com.drabelor.lookup.dictionary.InstallProgress
import com.drabelor.lookup.dictionary.PACK_DOWNLOADS

/** Offers the default dictionary download (plus more options), or shows the install progress
 *  while a download/build is running. Nothing is shown while the status is still loading. */
@Composable
fun DictionarySetup(status: DictionaryStatus, onMoreOptions: () -> Unit, onStarted: () -> Unit = {}) {
    val app = LocalContext.current.app
    val language by app.settings.glossLanguage.collectAsStateWithLifecycle()
    val requestNotifications = rememberNotificationRequest()
    // A running install takes priority: while one exists, the download button and any error stay
    // hidden, even if loading is also set.
    val install = status.install
    if (install != null) {
        InstallProgressIndicator(install)
    } else if (!status.loading) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The download starts before the permission prompt, so declining or dismissing the
            // prompt never stops the install.
            Button(onClick = {
                app.dictionary.download(language)
                requestNotifications()
                onStarted()
            }) {
                Text(stringResource(R.string.dictionary_download, stringResource(downloadSize(language))))
            }
            TextButton(onClick = onMoreOptions) {
                Text(stringResource(R.string.more_options))
            }
        }
        // An error only shows once loading is done and no install is running, below the download
        // options.
        status.error?.let { error ->
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Notification-permission request, made when a download begins: the install continues in the
 *  background. Best-effort only — declining just means no notification. */
@Composable
internal fun rememberNotificationRequest(): () -> Unit {
    val context = LocalContext.current
    // The result is ignored: whether granted or denied, the install proceeds the same way.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    return {
        // Below Android 13 notifications need no runtime grant, so nothing is launched; on 13+ the
        // prompt only appears while permission is still missing.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/** The install phase label plus the percent, when known. */
@Composable
internal fun installText(install: InstallProgress): String {
    val label = stringResource(install.phase.label)
    // A percent of 42 gives " 42%"; null gives an empty suffix, so only the label shows.
    val percent = install.percent?.let { " $it%" }.orEmpty()
    return "$label$percent"
}

/** Size label for the default download: the English size when the language is English or has its
 *  own pack download, otherwise the all-languages size. */
internal fun downloadSize(language: String): Int =
    if (language == "eng" || language in PACK_DOWNLOADS) R.string.size_english else R.string.size_all_languages

internal val InstallProgress.Phase.label: Int
    get() = when (this) {
        InstallProgress.Phase.DOWNLOADING -> R.string.dictionary_downloading
        InstallProgress.Phase.COPYING -> R.string.dictionary_copying
        InstallProgress.Phase.BUILDING -> R.string.dictionary_building
    }

/** Install progress for a running download+build job: a determinate bar when a fraction is known,
 *  an indeterminate bar otherwise, followed by a hint that the install continues in the background. */
@Composable
internal fun InstallProgressIndicator(install: InstallProgress) {
    Text(installText(install), style = MaterialTheme.typography.bodyMedium)
    // The bar is clamped, so a fraction of 1.02 draws as full. The indeterminate bar only appears
    // when the fraction is null.
    install.fraction?.let { fraction ->
        LinearProgressIndicator(progress = { fraction.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
    } ?: LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    Text(
        stringResource(R.string.dictionary_background_hint),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
