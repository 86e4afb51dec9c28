package com.drabelor.lookup.ui

import android.content.Context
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
import com.drabelor.lookup.Settings
import com.drabelor.lookup.translation.DeepLEnglishVariant
import com.drabelor.lookup.translation.isValidDeepLKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Clears the stored DeepL API key. */
@Composable
private fun DeepLClearKeyButton(
    scope: CoroutineScope,
    app: NotebookApplication,
    keyMessage: MutableState<Pair<String, Boolean>?>
) {
    val onClick: () -> Unit = remember(scope, app) {
        {
            // The message is cleared at once, before the key is removed on the IO dispatcher.
            keyMessage.value = null
            scope.launch(Dispatchers.IO) {
                app.settings.deepLKey = null
            }
        }
    }
    TextButton(onClick = onClick) { Text(stringResource(R.string.settings_deepl_key_clear)) }
}


/**
 * The DeepL key buttons: save the key, check the key, and open the DeepL API page.
 */
@Composable
private fun DeepLKeyButtons(
    keyInput: MutableState<String>,
    context: Context,
    scope: CoroutineScope,
    app: NotebookApplication,
    uriHandler: UriHandler,
    keyMessage: MutableState<Pair<String, Boolean>?>,
    checking: MutableState<Boolean>
) {
    // Validates the trimmed key, then saves it off the main thread; the field
    // is cleared only if saving succeeded.
    val onSave: () -> Unit = remember(keyInput, context, scope, app) {
        {
            // Trimmed so that surrounding whitespace, as often comes with pasted keys, is neither
            // validated nor stored.
            val key = keyInput.value.trim()
            if (!isValidDeepLKey(key)) {
                // Paired with true, like the save-failure message below.
                keyMessage.value = context.getString(R.string.settings_deepl_key_invalid) to true
            } else {
                scope.launch {
                    val error = withContext(Dispatchers.IO) {
                        // runCatching turns a failing write into an error message instead of an
                        // uncaught exception in the coroutine; a null result means the key was
                        // stored.
                        runCatching { app.settings.deepLKey = key }.exceptionOrNull()
                    }
                    if (error == null) {
                        // The field is cleared only after a successful save, so a key that failed
                        // to save stays in place for another try.
                        keyInput.value = ""
                        keyMessage.value = null
                    } else {
                        // A null exception message becomes an empty string, so the formatted
                        // message still receives its argument.
                        val errorMessage = error.message.orEmpty()
                        keyMessage.value = context.getString(
                            R.string.settings_deepl_key_save_failed,
                            errorMessage
                        ) to true
                    }
                }
            }
        }
    }
    // Whitespace-only input keeps this disabled.
    Button(
        onClick = onSave,
        enabled = keyInput.value.isNotBlank(),
    ) { Text(stringResource(R.string.settings_deepl_key_save)) }

    // Checks the key as typed, without saving it.
    val onCheck: () -> Unit = remember(context, scope, app, keyInput) {
        {
            checking.value = true
            scope.launch { checkDeepLKey(app, keyInput.value, context, checking, keyMessage) }
        }
    }
    // Disabled while a check is running, so checks never overlap.
    OutlinedButton(
        onClick = onCheck,
        enabled = keyInput.value.isNotBlank() && !checking.value,
    ) { Text(stringResource(R.string.settings_deepl_key_check)) }

    val onOpen = remember(uriHandler) {
        { uriHandler.openUri("https://www.deepl.com/pro-api") }
    }
    TextButton(onClick = onOpen) { Text(stringResource(R.string.settings_deepl_pro_hint)) }
}

/** Label shown for a DeepL English variant. */
@Composable
private fun deepLEnglishVariantLabel(variant: DeepLEnglishVariant): String =
    stringResource(
        if (variant == DeepLEnglishVariant.EN_GB) R.string.settings_deepl_english_gb
        else R.string.settings_deepl_english_us
    )

/** Stores the chosen DeepL English variant in [settings]. */
private fun deepLEnglishVariantSetter(settings: Settings): (DeepLEnglishVariant) -> Unit =
    settings::setDeepLEnglishVariant
