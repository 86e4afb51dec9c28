package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.Settings
import com.drabelor.lookup.account.AccountCredits
import com.drabelor.lookup.account.AiLevel
import com.drabelor.lookup.app
import com.drabelor.lookup.translation.DEEPL_SIGNUP_URL
import com.drabelor.lookup.translation.DeepLEnglishVariant
import com.drabelor.lookup.translation.isValidDeepLKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Clears the stored DeepL API key. */
@Composable
internal fun DeepLClearKeyButton(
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
internal fun DeepLKeyButtons(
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
        { uriHandler.openUri(DEEPL_SIGNUP_URL) }
    }
    TextButton(onClick = onOpen) { Text(stringResource(R.string.settings_deepl_pro_hint)) }
}

/** Label shown for a DeepL English variant. */
@Composable
internal fun deepLEnglishVariantLabel(variant: DeepLEnglishVariant): String =
    stringResource(
        if (variant == DeepLEnglishVariant.EN_GB) R.string.settings_deepl_english_gb
        else R.string.settings_deepl_english_us
    )

/** Stores the chosen DeepL English variant in [settings]. */
internal fun deepLEnglishVariantSetter(settings: Settings): (DeepLEnglishVariant) -> Unit =
    settings::setDeepLEnglishVariant

/**
 * The passage translation: a spinner while it is written, the setup prompt, the failure (with
 * the way to settings when they can mend it), or the text with its terms and [feedback] footer.
 * [moving] holds the size still while the panel slides or is measured; [prominent] shows the
 * text large and whole.
 */
@Composable
fun TranslationText(
    translation: PassageTranslation,
    passage: String,
    onOpenSettings: () -> Unit,
    moving: Boolean,
    prominent: Boolean,
    feedback: FeedbackUi?,
) {
    // Keyed on the passage, so a new passage's translation doesn't grow out of the last one's size.
    key(passage) {
        val modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
            .then(if (moving) Modifier else Modifier.animateContentSize())
        when (translation) {
            PassageTranslation.None -> {}
            PassageTranslation.Busy -> Row(modifier, verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.lookup_translating),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            PassageTranslation.NeedsSetup ->
                TranslationProblem(stringResource(R.string.translation_error_setup), false, true, null, onOpenSettings, modifier)
            is PassageTranslation.Failed ->
                TranslationProblem(translation.message, true, translation.fixInSettings, translation.code, onOpenSettings, modifier)
            is PassageTranslation.Done -> BoxWithConstraints(modifier) {
                with(translationTextContent(prominent, translation, feedback)) { invoke() }
            }
        }
    }
}

/** Why there is no translation, with a settings button when settings can mend it, or a credits one. */
@Composable
private fun TranslationProblem(
    message: String,
    error: Boolean,
    settings: Boolean,
    code: String?,
    onOpenSettings: () -> Unit,
    modifier: Modifier,
) = Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    Text(
        message,
        Modifier.weight(1f),
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    if (settings) TextButton(onClick = onOpenSettings) { with(textButtonLabel(stringResource(R.string.tab_settings))) { invoke() } }
    if (code == "insufficient_credits") GetCreditsButton()
}

/**
 * The tap-translate row: a chip that shows or hides the passage translation, busy while it is
 * written, with a retry beside it once a shown translation failed. The chevron points where the
 * translation opens: down, or up when [mirrored].
 */
@Composable
fun TranslationRow(session: LookupSession, onToggle: () -> Unit, mirrored: Boolean, enabled: Boolean) {
    val shown = session.translationShown
    val translation = session.translation
    Row(verticalAlignment = Alignment.CenterVertically) {
        FilterChip(
            selected = shown,
            onClick = onToggle,
            label = { Text(stringResource(R.string.lookup_translate)) },
            enabled = enabled,
            leadingIcon = if (shown && translation == PassageTranslation.Busy) {
                { CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) }
            } else {
                null
            },
            trailingIcon = {
                Icon(if (shown != mirrored) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null)
            },
        )
        if (shown && translation is PassageTranslation.Failed) {
            TextButton(onClick = session::retryTranslation, enabled = enabled) {
                Text(stringResource(R.string.action_retry))
            }
        }
    }
}

/**
 * The translation mode: with the account's AI translating, the chosen AI level, whose menu picks
 * the level; with an own engine, that engine's name. [onClick] opens the translation settings.
 */
@Composable
fun TranslationModeChip(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val app = LocalContext.current.app
    val engine by app.settings.translationEngine.collectAsStateWithLifecycle()
    val account = app.account.status.collectAsStateWithLifecycle()
    val infoHidden = app.settings.advancedInfoHidden.collectAsStateWithLifecycle()
    val open = remember { mutableStateOf(false) }
    val explaining = remember { mutableStateOf(false) }
    val id = remember(engine, account.value) { app.translationEngineId(engine) }
    val choice = if (id == "notebook-ai") aiLevelChoice() else null
    Box(modifier) {
        AssistChip(
            onClick = { if (choice != null) open.value = true else onClick() },
            label = { Text(if (choice != null) aiLevelName(choice.chosen) else engineName(id)) },
            trailingIcon = if (choice != null) {
                { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) }
            } else {
                null
            },
        )
        if (choice != null) {
            DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                TranslationModeChipMenu(onClick, choice, app, infoHidden, explaining, open, account)
            }
        }
    }
    if (explaining.value && choice != null) {
        AdvancedLevelInfo(choice.advanced, app.settings) { explaining.value = false }
    }
}

/** What the advanced AI level is and costs, shown once it is chosen; it can be hidden for good. */
@Composable
private fun AdvancedLevelInfo(level: AiLevel, settings: Settings, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_done)) } },
        dismissButton = {
            TextButton(onClick = { settings.hideAdvancedInfo(); onDismiss() }) {
                Text(stringResource(R.string.lookup_mode_advanced_hide))
            }
        },
        title = { Text(aiLevelName(level)) },
        text = { Text(pluralStringResource(R.plurals.lookup_mode_advanced_text, level.credits, level.credits)) },
    )
}

/** The shown name of a translation engine. */
@Composable
private fun engineName(id: String): String = stringResource(
    when (id) {
        "notebook-ai" -> R.string.translation_engine_notebook_ai
        "openai-compatible" -> R.string.translation_engine_openai
        "anthropic" -> R.string.translation_engine_anthropic
        else -> R.string.translation_engine_deepl
    },
)

/** The credits the account can still spend: its free, paid and subscription credits together. */
fun creditsLeft(credits: AccountCredits): Int = credits.free + credits.paid + credits.subscription
