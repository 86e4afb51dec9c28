/*
 * Draws the Translation settings section and each engine's panel. TranslationSettings loads the
 * secrets once and reads the settings flows. It resolves the active engine through
 * translationEngineId and offers a Notebook AI card, shown only when the account is available, and
 * an own-engine card. Each own-engine panel seeds local Compose state from the saved options and
 * writes back only through its Save or Check actions. Those run on the composition's coroutine
 * scope behind a busy flag, and their outcome shows through PanelMessage as a text and an is-error
 * pair.
 */
package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.account.AccountStatus
import com.drabelor.lookup.translation.ANTHROPIC_MODEL
import com.drabelor.lookup.translation.OpenAiPromptFormat
import com.drabelor.lookup.translation.isCleartextRemoteOpenAiBaseUrl
import com.drabelor.lookup.translation.isLanOpenAiBaseUrl
import com.drabelor.lookup.translation.normalizeAnthropicBaseUrl
import com.drabelor.lookup.translation.openAiOrigin
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The Translation section: the target language, then Notebook AI or the user's own engine, each with its panel. */
@Composable
internal fun TranslationSettings(app: NotebookApplication) {
    val settings = app.settings
    // The keys are read from the secret store before the panels show them.
    LaunchedEffect(Unit) { LoadSecretsAction(app)(this) }
    // The State itself is passed, not its value, so the language entries read it as it changes.
    val target = settings.translationLanguage.collectAsStateWithLifecycle()
    val chosen by settings.translationEngine.collectAsStateWithLifecycle()
    val own by settings.ownTranslationEngine.collectAsStateWithLifecycle()
    val openAi by settings.openAi.collectAsStateWithLifecycle()
    val account by app.account.status.collectAsStateWithLifecycle()
    // The cards compare against this resolved id, not the raw chosen setting.
    val engine = app.translationEngineId(chosen)
    SectionLabel(stringResource(R.string.settings_translate_into))
    // Sakura models translate into Simplified Chinese only.
    val sakura = engine == "openai-compatible" && openAi.options.promptFormat == OpenAiPromptFormat.SAKURA
    TranslationSettingsEntries.Content(app, sakura, target)
    // Without an available account, the Notebook AI card is not drawn at all.
    if (account.available) {
        EngineCard(true, stringResource(R.string.settings_engine_notebook_ai), engine == "notebook-ai", { settings.setTranslationEngine("notebook-ai") }) {
            notebookAiSettingsContent(app)()
        }
    }
    // Choosing this card restores the saved own engine. The card counts as selected for any
    // resolved engine other than notebook-ai.
    EngineCard(false, stringResource(R.string.settings_engine_own), engine != "notebook-ai", { settings.setTranslationEngine(own) }) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip writes the engine setting directly, which selects it and swaps the panel
            // below.
            listOf("deepl", "openai-compatible", "anthropic").forEach { id ->
                SelectableChip(stringResource(engineLabel(id)), own == id, true) { settings.setTranslationEngine(id) }
            }
        }
        ownEngineContent(app, own)()
    }
}

/** One engine to choose, with its settings shown while it is the chosen one. */
@Composable
private fun EngineCard(recommended: Boolean, title: String, selected: Boolean, onSelect: () -> Unit, content: @Composable () -> Unit) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The whole title row and the radio button both call onSelect, so a tap anywhere on
            // the row selects the card.
            FlowRow(Modifier.fillMaxWidth().clickable(onClick = onSelect), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RadioButton(selected = selected, onClick = onSelect, modifier = Modifier.align(Alignment.CenterVertically))
                EngineCardItems(recommended, title)
            }
            // Content is composed only while selected. Switching cards drops the panel from
            // composition, and with it any values typed but not saved.
            if (selected) content()
        }
    }
}

/** Notebook AI through the account: the AI level with its price, and the credits left. */
@Composable
internal fun NotebookAiSettingsPanel(app: NotebookApplication) {
    val account by app.account.status.collectAsStateWithLifecycle()
    // When signed out or needing sign-in, only the setup text shows, and the early return skips
    // the level chips and credits.
    if (account.state == AccountStatus.State.SIGNED_OUT || account.needsSignIn) {
        Text(notebookAiSetupText(account), style = MaterialTheme.typography.bodyMedium)
        return
    }
    // When aiLevelChoice returns null, no level chips show.
    aiLevelChoice()?.let { choice ->
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Standard comes first, then advanced. Each chip shows the level's credit price, and a
            // tap stores only its id.
            listOf(choice.standard, choice.advanced).forEach { level ->
                SelectableChip(stringResource(R.string.settings_ai_level, aiLevelName(level), level.credits), choice.chosen == level, true) {
                    app.settings.setAiLevel(level.id)
                }
            }
        }
    }
    account.credits?.let { CreditsLeftRow(it) }
}

/** The settings of one of the user's own engines. */
@Composable
internal fun OwnEnginePanel(app: NotebookApplication, engine: String) {
    // Any id other than the two named ones, "deepl" included, gets the DeepL panel.
    when (engine) {
        "openai-compatible" -> OpenAiSettingsPanel(app)
        "anthropic" -> AnthropicSettingsPanel(app)
        else -> DeepLSettingsPanel(app)
    }
}

/** A single-line field; [secret] hides what is typed. */
@Composable
private fun SettingsField(state: MutableState<String>, label: Int, secret: Boolean = false) {
    // Secret both masks the text and asks for a password keyboard.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = if (secret) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A panel's last outcome: an error in the error colour, anything else plainly. */
@Composable
private fun PanelMessage(message: Pair<String, Boolean>?) {
    // A null message shows nothing. The Boolean picks the error colour when true.
    message?.let { (text, error) ->
        Text(text, color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The DeepL panel shows whether a key is saved, a field for a new one with its buttons, and the
 * English variant and formality choices.
 */
@Composable
private fun DeepLSettingsPanel(app: NotebookApplication) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val deepL = app.settings.deepL.collectAsStateWithLifecycle()
    // The field starts empty and is never filled from the saved key. hasKey comes from the saved
    // settings, not from this field.
    val keyInput = rememberSaveable { mutableStateOf("") }
    val keyMessage = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val checking = remember { mutableStateOf(false) }
    val hasKey = deepL.value.apiKey.isNotEmpty()
    Text(stringResource(if (hasKey) R.string.settings_key_saved else R.string.settings_key_none), style = MaterialTheme.typography.bodyMedium)
    // Shown when the saved key could not be read back, in addition to the saved or none line.
    if (deepL.value.keyUnreadable) {
        Text(stringResource(R.string.settings_key_unreadable), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    SettingsField(keyInput, R.string.settings_deepl_key, secret = true)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        DeepLKeyButtons(keyInput, context, scope, app, LocalUriHandler.current, keyMessage, checking)
        // Clear appears only while a saved key exists.
        if (hasKey) DeepLClearKeyButton(scope, app, keyMessage)
    }
    PanelMessage(keyMessage.value)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.settings_deepl_english), Modifier.weight(1f))
        DeepLSettingsPanelEnglishVariantContent(app, deepL)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.settings_deepl_formality), Modifier.weight(1f))
        DeepLSettingsPanelFormalityContent(app, deepL)
    }
}

/**
 * The OpenAI-compatible panel keeps every field locally until Save writes them all at once.
 */
@Composable
private fun OpenAiSettingsPanel(app: NotebookApplication) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val openAi by app.settings.openAi.collectAsStateWithLifecycle()
    val saved = openAi.options
    // Each field is keyed on its saved value, so when a save changes the saved value, the field
    // resets to it. rememberSaveable keeps it across configuration changes.
    val baseUrl = rememberSaveable(saved.baseUrl) { mutableStateOf(saved.baseUrl) }
    val model = rememberSaveable(saved.model) { mutableStateOf(saved.model) }
    // The format uses plain remember, so it resets to the saved format after a configuration
    // change.
    var format by remember(saved.promptFormat) { mutableStateOf(saved.promptFormat) }
    val prompt = rememberSaveable(saved.prompt) { mutableStateOf(saved.prompt) }
    // The temperature is edited as text. A null saved value shows as an empty field.
    val temperature = rememberSaveable(saved.temperature) { mutableStateOf(saved.temperature?.toString().orEmpty()) }
    val key = rememberSaveable { mutableStateOf("") }
    // A single busy value, so a Save and a model listing can never run together, and both buttons
    // wait for either.
    var busy by remember { mutableStateOf(OpenAiBusy.NONE) }
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // The fetched model names live only in this panel and are not saved.
    var models by remember { mutableStateOf(emptyList<String>()) }
    SettingsField(baseUrl, R.string.settings_openai_url)
    // Plain http to another machine: a warning, or only a note on the local network.
    if (isCleartextRemoteOpenAiBaseUrl(baseUrl.value)) {
        // A LAN address shows a plain note. Any other cleartext remote address shows in the error
        // colour.
        val lan = isLanOpenAiBaseUrl(baseUrl.value)
        PanelMessage(stringResource(if (lan) R.string.settings_openai_cleartext_lan else R.string.settings_openai_cleartext) to !lan)
    }
    SettingsField(model, R.string.settings_openai_model)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip only fills the model field, and Save still has to store it.
        models.forEach { name -> SelectableChip(name, name == model.value, true) { model.value = name } }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.settings_openai_format), Modifier.weight(1f))
        DropdownChoice(OpenAiPromptFormat.entries, format, {
            stringResource(if (it == OpenAiPromptFormat.SAKURA) R.string.settings_openai_format_sakura else R.string.settings_openai_format_generic)
        }, { format = it })
    }
    SettingsField(prompt, R.string.settings_openai_prompt)
    SettingsField(temperature, R.string.settings_openai_temperature)
    SettingsField(key, if (saved.apiKey.isEmpty()) R.string.settings_openai_key else R.string.settings_openai_key_saved, secret = true)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The temperature is parsed after trimming, so "0.7" gives 0.7, while blank or "abc" gives
        // null. A blank key is passed as null.
        Button(onClick = {
            busy = OpenAiBusy.SAVE
            message = null
            scope.launch {
                // The save runs on the IO dispatcher. Any exception it throws becomes failure
                // instead of escaping.
                val failure = withContext(Dispatchers.IO) {
                    runCatching {
                        app.settings.saveOpenAi(
                            baseUrl.value, model.value, format, prompt.value,
                            temperature.value.trim().toDoubleOrNull(), key.value.trim().ifEmpty { null },
                        )
                    }.exceptionOrNull()
                }
                // Busy clears on both success and failure.
                busy = OpenAiBusy.NONE
                // The typed key is cleared only after a successful save, so a failed save keeps it
                // for another try.
                if (failure == null) key.value = ""
                message = if (failure == null) context.getString(R.string.settings_openai_saved) to false
                else context.getString(R.string.settings_openai_save_failed, failure.message ?: "") to true
            }
        }, enabled = busy == OpenAiBusy.NONE) { Text(stringResource(R.string.settings_openai_save)) }
        // Listing needs a non-blank URL. It uses the typed key as it stands, untrimmed, which is
        // empty unless a key was typed in this panel.
        OutlinedButton(onClick = {
            busy = OpenAiBusy.MODELS
            message = null
            scope.launch {
                try {
                    // The list is replaced on each fetch. An empty result shows a plain note, not
                    // an error.
                    models = app.openAi.listModels(baseUrl.value, key.value)
                    if (models.isEmpty()) message = context.getString(R.string.settings_openai_no_models) to false
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so it is not shown as an error, and finally still
                    // clears busy.
                    throw cancelled
                } catch (error: Exception) {
                    message = translationErrorMessage(context, error) to true
                } finally {
                    busy = OpenAiBusy.NONE
                }
            }
        }, enabled = busy == OpenAiBusy.NONE && baseUrl.value.isNotBlank()) { Text(stringResource(R.string.settings_openai_models)) }
    }
    PanelMessage(message)
}

/**
 * The Anthropic panel has the URL, model and key fields, with the Save and Check buttons built by
 * AnthropicSettingsRowContent.
 */
@Composable
private fun AnthropicSettingsPanel(app: NotebookApplication) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val anthropic by app.settings.anthropic.collectAsStateWithLifecycle()
    val saved = anthropic.options
    val baseUrlState = rememberSaveable(saved.baseUrl) { mutableStateOf(saved.baseUrl) }
    val modelState = rememberSaveable(saved.model) { mutableStateOf(saved.model) }
    val apiKeyState = rememberSaveable { mutableStateOf("") }
    val messageState = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val busyState = remember { mutableStateOf(false) }
    // A null normalized URL marks the typed URL invalid, and the row receives that as urlInvalid.
    val normalizedUrl = normalizeAnthropicBaseUrl(baseUrlState.value)
    // Dirty means the typed URL or model differs from the saved one, or any key is typed. Changing
    // only the model to "m2" from a saved "m1" makes it dirty.
    val dirty = baseUrlState.value != saved.baseUrl || modelState.value != saved.model || apiKeyState.value.isNotBlank()
    // The typed key, else the saved one while the server keeps the saved one's origin.
    val keyToCheck = apiKeyState.value.trim().ifEmpty {
        // If the typed URL is invalid, or its origin differs from the saved URL's origin, the key
        // to check is empty.
        if (normalizedUrl != null && openAiOrigin(normalizedUrl) == openAiOrigin(saved.baseUrl)) saved.apiKey else ""
    }
    SettingsField(baseUrlState, R.string.settings_anthropic_url)
    SettingsField(modelState, R.string.settings_openai_model)
    SettingsField(apiKeyState, if (saved.apiKey.isEmpty()) R.string.settings_anthropic_key else R.string.settings_openai_key_saved, secret = true)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A blank model is checked as ANTHROPIC_MODEL.
        AnthropicSettingsRowContent(
            apiKeyState, context, scope, app, baseUrlState, modelState, dirty,
            urlInvalid = normalizedUrl == null,
            normalizedUrl = normalizedUrl,
            modelToUse = modelState.value.trim().ifEmpty { ANTHROPIC_MODEL },
            keyToCheck = keyToCheck,
            hasKey = saved.apiKey.isNotEmpty(),
            uriHandler = LocalUriHandler.current,
            messageState = messageState,
            busyState = busyState,
        )
    }
    PanelMessage(messageState.value)
}

/** Saves the Anthropic endpoint, model and typed key, with the panel busy meanwhile. */
internal fun saveAnthropicSettings(
    context: Context,
    scope: CoroutineScope,
    apiKeyState: MutableState<String>,
    messageState: MutableState<Pair<String, Boolean>?>,
    busyState: MutableState<Boolean>,
    app: NotebookApplication,
    baseUrlState: MutableState<String>,
    modelState: MutableState<String>,
) {
    // Busy and the message change at once, before the coroutine starts, so the buttons disable
    // right away.
    busyState.value = true
    messageState.value = null
    scope.launch {
        // The typed key is read when the save starts, not when the coroutine runs.
        runAnthropicSave(context, app, apiKeyState.value, false, baseUrlState, modelState, busyState, messageState, apiKeyState)
    }
}

/** The Anthropic Check button: checks the endpoint, model and key; nothing without a valid URL. */
internal class AnthropicSettingsCheckAction(
    private val normalizedUrl: String?,
    private val context: Context,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<Pair<String, Boolean>?>,
    private val app: NotebookApplication,
    private val model: String,
    private val key: String,
) : () -> Unit {
    /**
     * The model, key and URL are the values captured when the action was built.
     */
    override fun invoke() {
        // With an invalid URL, the action returns without touching busy or the message.
        val url = normalizedUrl ?: return
        busy.value = true
        message.value = null
        scope.launch { checkAnthropicSettings(app, url, model, key, context, busy, message) }
    }
}
