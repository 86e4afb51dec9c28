/*
 * Builds the settings panel's action row of Save, Check and an optional get-key link, each wired
 * to the shared busy and message states. Each click handler is wrapped in remember, keyed on the
 * values it captures, so it is rebuilt only when one of those keys changes. Save and Check are
 * both disabled while busyState is true.
 */
package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.translation.isAnthropicServer
import kotlinx.coroutines.CoroutineScope

/**
 * The Save / Check / get-key button row of the Anthropic settings panel. The get-key button only
 * shows for Anthropic's own server while no key is stored.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.AnthropicSettingsRowContent(
    apiKeyState: MutableState<String>,
    context: Context,
    scope: CoroutineScope,
    app: NotebookApplication,
    baseUrlState: MutableState<String>,
    modelState: MutableState<String>,
    dirty: Boolean,
    urlInvalid: Boolean,
    normalizedUrl: String?,
    modelToUse: String,
    keyToCheck: String,
    hasKey: Boolean,
    uriHandler: UriHandler,
    messageState: MutableState<Pair<String, Boolean>?>,
    busyState: MutableState<Boolean>,
) {
    // Save also needs unsaved edits (dirty) and a valid URL; the handler passes the state holders
    // on so saveAnthropicSettings can update the fields, busy flag and message itself.
    val onSave = remember(apiKeyState, context, scope, app, baseUrlState, modelState) {
        { saveAnthropicSettings(context, scope, apiKeyState, messageState, busyState, app, baseUrlState, modelState) }
    }
    Button(onClick = onSave, enabled = !busyState.value && dirty && !urlInvalid) {
        Text(stringResource(R.string.settings_openai_save))
    }
    // The handler receives the already-normalized URL, chosen model and key, so a change to any of
    // them yields a new handler rather than a stale one.
    val onCheck = remember(
        normalizedUrl,
        context,
        scope,
        app,
        modelToUse,
        keyToCheck,
    ) { AnthropicSettingsCheckAction(normalizedUrl, context, scope, busyState, messageState, app, modelToUse, keyToCheck) }
    // Check is only possible with a non-empty key to test, whether or not the settings have been
    // saved.
    OutlinedButton(
        onClick = onCheck,
        enabled = !busyState.value && !urlInvalid && keyToCheck.isNotEmpty(),
    ) {
        Text(stringResource(R.string.settings_anthropic_check))
    }
    // The null check comes first, so isAnthropicServer is only called with a normalized URL.
    if (normalizedUrl != null && isAnthropicServer(normalizedUrl) && !hasKey) {
        TextButton(onClick = remember(uriHandler) { { uriHandler.openUri("https://console.anthropic.com/settings/keys") } }) {
            Text(stringResource(R.string.lookup_error_get_key))
        }
    }
}
