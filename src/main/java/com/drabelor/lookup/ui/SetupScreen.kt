package com.drabelor.lookup.ui

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.R
import com.drabelor.lookup.account.AccountStatus
import com.drabelor.lookup.app

/**
 * The first-run tour: download the dictionary, sign in (when this build has an account server),
 * then how to look up from other apps. Finishing or skipping calls [onFinish];
 * the dictionary's "more options" go to [onOpenSettings].
 */
@Composable
fun SetupScreen(onFinish: () -> Unit, onOpenSettings: () -> Unit) {
    val context = LocalContext.current
    val app = context.app
    val status by app.dictionary.status.collectAsStateWithLifecycle()
    val syncStatus = app.sync.status.collectAsStateWithLifecycle()
    val account by app.account.status.collectAsStateWithLifecycle()
    // The sign-in page shows only where there is an account to sign in to.
    val pages = SetupPage.entries.filter { it != SetupPage.SignIn || account.available }
    var index by rememberSaveable { mutableIntStateOf(0) }
    val page = pages[index.coerceIn(pages.indices)]
    val last = page == pages.last()
    val ui = rememberAccountUi()
    // Reads the server's config, so the sign-in page knows whether email is offered.
    LaunchedEffect(Unit) { runCatching { refreshAccountAction(app)() } }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.safeDrawingPadding().padding(24.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onFinish) { SetupScreenSkipLabel() }
            }
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                when (page) {
                    SetupPage.Dictionary -> {
                        SetupScreenJapaneseLabel()
                        Text(stringResource(R.string.setup_dictionary_title), style = MaterialTheme.typography.headlineSmall)
                        Text(stringResource(R.string.setup_dictionary_text))
                        if (status.info != null && status.install == null) {
                            Text(stringResource(R.string.setup_dictionary_ready), style = MaterialTheme.typography.bodyMedium)
                        } else {
                            DictionarySetup(status, onMoreOptions = onOpenSettings, onStarted = { index++ })
                        }
                    }
                    SetupPage.SignIn -> {
                        setupSparkleIcon()
                        Text(stringResource(R.string.setup_sign_in_title), style = MaterialTheme.typography.headlineSmall)
                        Text(stringResource(R.string.setup_sign_in_text))
                        if (account.state == AccountStatus.State.SIGNED_OUT) {
                            SignInChoices(ui, account, syncStatus)
                        } else {
                            Text(stringResource(R.string.account_signed_in_as, account.email ?: emailAddress(account)))
                        }
                        AccountMessages(ui)
                    }
                    SetupPage.Lookup -> {
                        setupTileLookupIcon()
                        Text(stringResource(R.string.setup_lookup_title), style = MaterialTheme.typography.headlineSmall)
                        setupLookupWhereText()
                        OutlinedButton(onClick = {
                            // The popup opens as another app's selected text would open it.
                            context.startActivity(
                                Intent(context, LookupActivity::class.java)
                                    .setAction(Intent.ACTION_PROCESS_TEXT)
                                    .putExtra(Intent.EXTRA_PROCESS_TEXT, context.getString(R.string.setup_try_text)),
                            )
                        }) { setupTryPopupButtonText() }
                        // Only Android 13 and later let an app ask to add its tile.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            OutlinedButton(onClick = {
                                context.getSystemService(StatusBarManager::class.java)?.requestAddTileService(
                                    ComponentName(context, LookupTileService::class.java),
                                    context.getString(R.string.app_name),
                                    Icon.createWithResource(context, R.drawable.ic_tile_lookup),
                                    context.mainExecutor,
                                ) {}
                            }) { setupAddTileOutlinedButtonText() }
                        }
                        // Without a dictionary the popup has nothing to show.
                        if (status.info == null && status.install == null) {
                            TextButton(onClick = { index = 0 }) { setupBackToDictionaryButtonText() }
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (index > 0) TextButton(onClick = { index-- }) { SetupScreenBackLabel() }
                Spacer(Modifier.weight(1f))
                Button(onClick = { if (last) onFinish() else index++ }) { SetupButtonLabel(last) }
            }
        }
    }
}
