package com.drabelor.lookup

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.drabelor.lookup.dictionary.DICTIONARY_GLOSS_LANGUAGES
import com.drabelor.lookup.notebook.WordsSearchScope
import com.drabelor.lookup.notebook.WordsSort
import com.drabelor.lookup.translation.AnthropicOptions
import com.drabelor.lookup.translation.DeepLEnglishVariant
import com.drabelor.lookup.translation.DeepLFormality
import com.drabelor.lookup.translation.OPENAI_MODEL_MAX_LENGTH
import com.drabelor.lookup.translation.OPENAI_PROMPT_MAX_LENGTH
import com.drabelor.lookup.translation.OpenAiCompatibleOptions
import com.drabelor.lookup.translation.OpenAiPromptFormat
import com.drabelor.lookup.translation.SecretStore
import com.drabelor.lookup.translation.TranslationLanguage
import com.drabelor.lookup.translation.isValidAnthropicKey
import com.drabelor.lookup.translation.isValidDeepLKey
import com.drabelor.lookup.translation.isValidOpenAiKey
import com.drabelor.lookup.translation.normalizeAnthropicBaseUrl
import com.drabelor.lookup.translation.normalizeOpenAiBaseUrl
import com.drabelor.lookup.translation.normalizeOpenAiTemperature
import com.drabelor.lookup.translation.openAiKeyAfterSave
import com.drabelor.lookup.translation.openAiOrigin
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

const val CLEAR_WORD_HINT_TIMES = 3

val JAPANESE_TEXT_SCALES = listOf(0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f)
val POPUP_SEE_THROUGH_LEVELS = 0..4
private val UNBLURRED_POPUP_OPACITIES = listOf(1.0f, 0.95f, 0.9f, 0.8f, 0.7f)
private val BLURRED_POPUP_OPACITIES = listOf(1.0f, 0.8f, 0.6f, 0.4f, 0.2f)
private val PURE_BLACK_UNBLURRED_POPUP_OPACITIES = listOf(1.0f, 0.8f, 0.7f, 0.6f, 0.5f)
private val PURE_BLACK_BLURRED_POPUP_OPACITIES = listOf(1.0f, 0.7f, 0.5f, 0.3f, 0.1f)

/** See-through level used until the user picks one. */
internal const val DEFAULT_POPUP_SEE_THROUGH = 1

fun popupOpacity(level: Int, blurred: Boolean, pureBlack: Boolean = false): Float {
    val opacities = when {
        // Pure black takes precedence, so level 2 blurred on pure black gives 0.5 rather than 0.6.
        pureBlack && blurred -> PURE_BLACK_BLURRED_POPUP_OPACITIES
        pureBlack -> PURE_BLACK_UNBLURRED_POPUP_OPACITIES
        blurred -> BLURRED_POPUP_OPACITIES
        else -> UNBLURRED_POPUP_OPACITIES
    }
    // Out-of-range levels are clamped, so 7 reads as level 4 and -1 as level 0.
    val clamped = level.coerceIn(POPUP_SEE_THROUGH_LEVELS)
    return opacities[clamped]
}

/** The see-through level whose opacity is closest to [opacity]. */
fun popupSeeThroughFor(opacity: Float, blurred: Boolean): Int =
    POPUP_SEE_THROUGH_LEVELS.minBy { abs(popupOpacity(it, blurred) - opacity) }

/**
 * Ties go to the earlier option, and an empty list throws NoSuchElementException.
 */
fun Float.nearestOf(options: List<Float>): Float =
    options.minBy { kotlin.math.abs(it - this) }

/** Whether the app has been updated since it was installed; false when that can't be read. */
internal fun wasUpdated(context: Context): Boolean = runCatching {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    // Equal install and update times mean no update has been installed.
    info.lastUpdateTime != info.firstInstallTime
}.getOrDefault(false)

/** How long the last notebook used for a lookup is remembered: three hours. */
const val NOTEBOOK_LOOKUP_COLLECTION_KEPT_FOR_MS = 3L * 60 * 60 * 1000

/**
 * The last notebook used for a lookup, while it was used less than
 * [NOTEBOOK_LOOKUP_COLLECTION_KEPT_FOR_MS] ago; otherwise null.
 */
fun keptNotebookLookupCollectionId(
    id: String?,
    usedAt: Long,
    now: Long,
): String? {
    if (id == null) return null
    return id.takeIf {
        // A usedAt later than now, such as after a clock change, is not kept.
        now >= usedAt &&
            now - usedAt < NOTEBOOK_LOOKUP_COLLECTION_KEPT_FOR_MS
    }
}

/**
 * The app's own preferences: the dictionary's gloss language, the selected
 * notebook collection, and the single choice of automatic translation
 * engine. Everything is kept in [SharedPreferences], and each setting is also
 * exposed as a [StateFlow] so screens recompose when any of them changes.
 */
class Settings(context: Context) {

    /**
     * MODE_PRIVATE keeps the file readable only by this app. Secrets go to SecretStore, never
     * here.
     */
    private val preferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private val secrets = SecretStore(context)

    // Anything that is not one of the dictionary's gloss languages falls
    // back to English.
    private val _glossLanguage =
        MutableStateFlow(
            preferences.getString("gloss_language", null)
                ?.takeIf { it in DICTIONARY_GLOSS_LANGUAGES } ?: "eng")
    val glossLanguage = _glossLanguage.asStateFlow()

    private val _currentCollectionId =
        MutableStateFlow(preferences.getString("current_collection_id", null) ?: "inbox")
    val currentCollectionId = _currentCollectionId.asStateFlow()

    // Appearance.
    private val _themeMode = MutableStateFlow(
        preferences.getString("theme_mode", null)
            ?.let { name -> ThemeMode.entries.find { it.name == name } }
            ?: DEFAULT_THEME_MODE)
    val themeMode = _themeMode.asStateFlow()

    private val _trueBlack = MutableStateFlow(preferences.getBoolean(TRUE_BLACK, DEFAULT_TRUE_BLACK))
    val trueBlack = _trueBlack.asStateFlow()

    private val _themeColor = MutableStateFlow(
        preferences.getString("theme_color", null)
            ?.let { name -> ThemeColor.entries.find { it.name == name } }
            ?: DEFAULT_THEME_COLOR)
    val themeColor = _themeColor.asStateFlow()

    private val _wallpaperColors =
        MutableStateFlow(preferences.getBoolean(WALLPAPER_COLORS, DEFAULT_WALLPAPER_COLORS))
    val wallpaperColors = _wallpaperColors.asStateFlow()

    /**
     * Whatever float is stored is passed through nearestOf with JAPANESE_TEXT_SCALES before use.
     */
    private val _japaneseTextScale = MutableStateFlow(
        preferences.getFloat(JAPANESE_TEXT_SCALE, DEFAULT_JAPANESE_TEXT_SCALE)
            .nearestOf(JAPANESE_TEXT_SCALES))
    val japaneseTextScale = _japaneseTextScale.asStateFlow()

    private val _navigationStyle = MutableStateFlow(
        preferences.getString("navigation_style", null)
            ?.let { name -> NavigationStyle.entries.find { it.name == name } }
            ?: DEFAULT_NAVIGATION_STYLE
    )
    val navigationStyle = _navigationStyle.asStateFlow()

    /** Changes the theme mode, applying it at once. */
    fun setThemeMode(mode: ThemeMode) {
        // apply writes in the background while the flow updates at once, so screens see the change
        // before it reaches disk.
        preferences.edit().putString("theme_mode", mode.name).apply()
        _themeMode.value = mode
    }

    /** Turns the true-black background on or off. */
    fun setTrueBlack(on: Boolean) {
        preferences.edit().putBoolean(TRUE_BLACK, on).apply()
        _trueBlack.value = on
    }

    /** Changes the theme color, applying it at once. */
    fun setThemeColor(color: ThemeColor) {
        preferences.edit().putString("theme_color", color.name).apply()
        _themeColor.value = color
    }

    /** Turns colors taken from the wallpaper on or off. */
    fun setWallpaperColors(on: Boolean) {
        preferences.edit().putBoolean(WALLPAPER_COLORS, on).apply()
        _wallpaperColors.value = on
    }

    /** Sets the Japanese text scale (one of [JAPANESE_TEXT_SCALES]). */
    fun setJapaneseTextScale(scale: Float) {
        // This is an exact float comparison, so only values taken from JAPANESE_TEXT_SCALES
        // themselves are accepted.
        if (scale !in JAPANESE_TEXT_SCALES) return
        preferences.edit().putFloat(JAPANESE_TEXT_SCALE, scale).apply()
        _japaneseTextScale.value = scale
    }

    /** Changes the navigation style, applying it at once. */
    fun setNavigationStyle(style: NavigationStyle) {
        preferences.edit().putString("navigation_style", style.name).apply()
        _navigationStyle.value = style
    }

    /**
     * Clears every appearance setting — theme mode, true black, color,
     * wallpaper colors, popup look, Japanese text scale and navigation
     * style — back to defaults at once.
     */
    fun resetAppearance() {
        preferences.edit()
            .remove("theme_mode")
            .remove(TRUE_BLACK)
            .remove("theme_color")
            .remove(WALLPAPER_COLORS)
            .remove("popup_opacity")
            .remove(POPUP_SEE_THROUGH)
            .remove(POPUP_ACRYLIC)
            .remove(POPUP_CARD_BOTTOM)
            .remove(JAPANESE_TEXT_SCALE)
            .remove("navigation_style")
            .apply()
        _themeMode.value = DEFAULT_THEME_MODE
        _trueBlack.value = DEFAULT_TRUE_BLACK
        _themeColor.value = DEFAULT_THEME_COLOR
        _wallpaperColors.value = DEFAULT_WALLPAPER_COLORS
        // "popup_opacity" is removed as well. Without that, the migration in _popupSeeThrough
        // would rebuild a level from the old opacity at the next start.
        _popupSeeThrough.value = DEFAULT_POPUP_SEE_THROUGH
        _popupAcrylic.value = DEFAULT_POPUP_ACRYLIC
        _popupCardBottom.value = emptySet()
        _japaneseTextScale.value = DEFAULT_JAPANESE_TEXT_SCALE
        _navigationStyle.value = DEFAULT_NAVIGATION_STYLE
    }

    /** Changes the gloss language for Japanese lookup results. */
    fun setGlossLanguage(language: String) {
        // Unsupported languages are ignored without storing anything, which matches the fallback
        // to "eng" on load.
        if (language !in DICTIONARY_GLOSS_LANGUAGES) return
        preferences.edit().putString("gloss_language", language).apply()
        _glossLanguage.value = language
    }

    /** Sets the collection saved words currently go to. */
    fun setCurrentCollectionId(id: String) {
        preferences.edit().putString("current_collection_id", id).apply()
        _currentCollectionId.value = id
    }

    /**
     * A language derived from the app locale is not written back, so until one is picked it
     * follows the app language at each start.
     */
    private val _translationLanguage = MutableStateFlow(
        TranslationLanguage.fromCode(preferences.getString("translation_language", null))
            ?: run {
                // Nothing chosen yet: take the app's language.
                val locale = context.resources.configuration.locales[0]
                TranslationLanguage.forAppLanguage(
                    locale.language, locale.script, locale.country)
            })
    val translationLanguage = _translationLanguage.asStateFlow()

    /** Sets the language translations of Japanese are returned in. */
    fun setTranslationLanguage(language: TranslationLanguage) {
        preferences.edit().putString("translation_language", language.code).apply()
        _translationLanguage.value = language
    }

    private val _translateByDefault =
        MutableStateFlow(preferences.getBoolean("translate_by_default", true))
    val translateByDefault = _translateByDefault.asStateFlow()

    /** Turns automatic translation of popup lookups on or off. */
    fun setTranslateByDefault(on: Boolean) {
        preferences.edit().putBoolean("translate_by_default", on).apply()
        _translateByDefault.value = on
    }

    // The popup's see-through level, kept within [POPUP_SEE_THROUGH_LEVELS].
    private val _popupSeeThrough = MutableStateFlow(
        when {
            // The new level wins when present. Only without it are the older opacity and acrylic
            // values converted, and acrylic counts only on Android 12 (API 31) and later. The
            // converted level is not written back, so it is recomputed from the old keys at each
            // start until a level is set.
            POPUP_SEE_THROUGH in preferences -> preferences.getInt(POPUP_SEE_THROUGH, DEFAULT_POPUP_SEE_THROUGH)
            // Migrate the older opacity and acrylic settings to a level.
            POPUP_OPACITY in preferences -> popupSeeThroughFor(
                preferences.getFloat(POPUP_OPACITY, 1f),
                preferences.getBoolean(POPUP_ACRYLIC, DEFAULT_POPUP_ACRYLIC) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            else -> DEFAULT_POPUP_SEE_THROUGH
        }.coerceIn(POPUP_SEE_THROUGH_LEVELS))
    val popupSeeThrough = _popupSeeThrough.asStateFlow()

    /** Sets the popup's see-through level; levels outside [POPUP_SEE_THROUGH_LEVELS] are ignored. */
    fun setPopupSeeThrough(level: Int) {
        // Out-of-range levels return before anything is written.
        val next = level.takeIf { it in POPUP_SEE_THROUGH_LEVELS } ?: return
        preferences.edit().putInt(POPUP_SEE_THROUGH, next).apply()
        _popupSeeThrough.value = next
    }

    private val _popupAcrylic = MutableStateFlow(preferences.getBoolean(POPUP_ACRYLIC, DEFAULT_POPUP_ACRYLIC))
    val popupAcrylic = _popupAcrylic.asStateFlow()

    /** Turns the popup's acrylic look on or off. */
    fun setPopupAcrylic(on: Boolean) {
        preferences.edit().putBoolean(POPUP_ACRYLIC, on).apply()
        _popupAcrylic.value = on
    }

    /**
     * The returned set is copied because SharedPreferences' own string set must not be modified.
     */
    private val _popupCardBottom = MutableStateFlow(
        preferences.getStringSet(POPUP_CARD_BOTTOM, emptySet())?.toSet() ?: emptySet())
    val popupCardBottom = _popupCardBottom.asStateFlow()

    /** Per collection: pins its popup card to the bottom, or unpins it. */
    fun setPopupCardBottom(collectionId: String, bottom: Boolean) {
        // Adding an id that is already pinned, or removing one that is not, leaves the set as it
        // was, but it is still written.
        val next = if (bottom) _popupCardBottom.value + collectionId
        else _popupCardBottom.value - collectionId
        preferences.edit().putStringSet(POPUP_CARD_BOTTOM, next).apply()
        _popupCardBottom.value = next
    }

    // How many times the clear-word hint has been used.
    private val _clearWordHints = MutableStateFlow(preferences.getInt("clear_word_hints", 0))
    val clearWordHints = _clearWordHints.asStateFlow()

    /** Counts one more use of the clear-word hint. */
    fun noteClearWordHint() {
        val next = _clearWordHints.value + 1
        preferences.edit().putInt("clear_word_hints", next).apply()
        _clearWordHints.value = next
    }

    private val _closePopupOnSave =
        MutableStateFlow(preferences.getBoolean("close_popup_on_save", false))
    val closePopupOnSave = _closePopupOnSave.asStateFlow()

    /** Whether saving a word also closes the popup (by default it stays open). */
    fun setClosePopupOnSave(on: Boolean) {
        preferences.edit().putBoolean("close_popup_on_save", on).apply()
        _closePopupOnSave.value = on
    }

    // The notebook's Look up keeps its own collection, apart from the current
    // one. While keptNotebookLookupCollectionId still keeps it, each lookup
    // renews its time; otherwise lookups go to the inbox.

    /** The collection the notebook's lookups save to while it is still kept
     *  (renewing it at `now`), else the inbox. */
    fun notebookLookupCollectionId(now: Long = System.currentTimeMillis()): String {
        // The stored time defaults to 0 when never saved. The timestamp is renewed only when the
        // collection is still kept, so falling back to the inbox does not revive it.
        val kept = keptNotebookLookupCollectionId(
            preferences.getString(LAUNCH_COLLECTION, null),
            preferences.getLong(LAUNCH_COLLECTION_USED_AT, 0L), now)
        if (kept != null) preferences.edit().putLong(LAUNCH_COLLECTION_USED_AT, now).apply()
        return kept ?: "inbox"
    }

    /** Remembers what the notebook's Look up just saved into, used at `now`. */
    fun setNotebookLookupCollectionId(id: String, now: Long = System.currentTimeMillis()) {
        preferences.edit()
            .putString(LAUNCH_COLLECTION, id)
            .putLong(LAUNCH_COLLECTION_USED_AT, now)
            .apply()
    }

    private val _saveWithTranslation =
        MutableStateFlow(preferences.getBoolean("save_with_translation", true))
    val saveWithTranslation = _saveWithTranslation.asStateFlow()

    /** Whether saving a word also stores the shown translation. On by default. */
    fun setSaveWithTranslation(on: Boolean) {
        preferences.edit().putBoolean("save_with_translation", on).apply()
        _saveWithTranslation.value = on
    }

    // The first-run wizard's completion flag. When it was never stored, it is
    // taken from wasUpdated and stored at once.
    private val _setupDone = MutableStateFlow(
        if (SETUP_DONE in preferences) preferences.getBoolean(SETUP_DONE, false)
        else wasUpdated(context).also { preferences.edit().putBoolean(SETUP_DONE, it).apply() }
    )
    val setupDone = _setupDone.asStateFlow()

    /** Marks the first-run wizard as finished for good. */
    fun setSetupDone() {
        preferences.edit().putBoolean(SETUP_DONE, true).apply()
        _setupDone.value = true
    }

    // The floating lookup button, off by default.
    private val _floatingButtonEnabled =
        MutableStateFlow(preferences.getBoolean("floating_button_enabled", false))
    val floatingButtonEnabled = _floatingButtonEnabled.asStateFlow()

    /** Turns the floating lookup button on or off. */
    fun setFloatingButtonEnabled(on: Boolean) {
        preferences.edit().putBoolean("floating_button_enabled", on).apply()
        _floatingButtonEnabled.value = on
    }

    private val _deepL = MutableStateFlow(
        // The key itself is a secret, read later by loadSecrets.
        DeepLSettings(
            apiKey = "",
            englishVariant = preferences.getString("deepl_english_variant", null)
                ?.let { code -> DeepLEnglishVariant.entries.find { it.code == code } }
                ?: DeepLEnglishVariant.EN_US,
            formality = preferences.getString("deepl_formality", null)
                ?.let { code -> DeepLFormality.entries.find { it.code == code } }
                ?: DeepLFormality.DEFAULT,
        )
    )
    val deepL = _deepL.asStateFlow()

    private val _anthropic = MutableStateFlow(
        AnthropicSettings(AnthropicOptions(
            baseUrl = normalizeAnthropicBaseUrl(preferences.getString(ANTHROPIC_BASE_URL, null))
                ?: "https://api.anthropic.com",
            model = preferences.getString(ANTHROPIC_MODEL_NAME, null)
                ?.takeIf(String::isNotBlank) ?: "claude-haiku-5-5",
        ))
    )
    val anthropic = _anthropic.asStateFlow()

    // Stored ids that are not known engines read as no choice.
    private val _translationEngine = MutableStateFlow(
        when (preferences.getString(TRANSLATION_ENGINE, null)) {
            in TRANSLATION_ENGINES -> preferences.getString(TRANSLATION_ENGINE, null)
            else -> null
        }
    )
    val translationEngine = _translationEngine.asStateFlow()
    /**
     * The own engine prefers its own preference and falls back to the general engine choice,
     * keeping it only if it is an own engine. For example, a stored "notebook-ai" with no own
     * engine saved gives "deepl".
     */
    private val _ownTranslationEngine = MutableStateFlow(
        (preferences.getString(OWN_TRANSLATION_ENGINE, null)
            ?: preferences.getString(TRANSLATION_ENGINE, null))
            ?.takeIf { it in OWN_TRANSLATION_ENGINES }
            ?: "deepl"
    )
    val ownTranslationEngine = _ownTranslationEngine.asStateFlow()

    private val _aiLevel = MutableStateFlow(preferences.getString(AI_LEVEL, null))
    val aiLevel = _aiLevel.asStateFlow()

    private val _advancedInfoHidden =
        MutableStateFlow(preferences.getBoolean(ADVANCED_INFO_HIDDEN, false))
    val advancedInfoHidden = _advancedInfoHidden.asStateFlow()

    private val _openAi = MutableStateFlow(
        OpenAiCompatibleSettings(OpenAiCompatibleOptions(
            baseUrl = normalizeOpenAiBaseUrl(preferences.getString(OPENAI_BASE_URL, null)).orEmpty(),
            model = preferences.getString(OPENAI_MODEL, null).orEmpty().take(OPENAI_MODEL_MAX_LENGTH),
            promptFormat = OpenAiPromptFormat.fromCode(preferences.getString(OPENAI_PROMPT_FORMAT, null)),
            prompt = preferences.getString(OPENAI_PROMPT, null).orEmpty().take(OPENAI_PROMPT_MAX_LENGTH),
            temperature = preferences.getString(OPENAI_TEMPERATURE, null)
                .let { if (it == null) 0.2 else normalizeOpenAiTemperature(it.toDoubleOrNull()) },
        ))
    )
    val openAi = _openAi.asStateFlow()

    /** Reads each stored translation key once; a key that cannot be read is marked unreadable. */
    @Synchronized
    fun loadSecrets() {
        // Each engine is loaded on its own and marked loaded even when reading fails. A failing
        // key is therefore not retried on every call; it is left empty and flagged unreadable.
        if (!_openAi.value.loaded) {
            val result = runCatching { secrets.get(OPENAI_KEY) }
            _openAi.update { current ->
                current.copy(
                    options = current.options.copy(apiKey = result.getOrNull().orEmpty()),
                    keyUnreadable = result.isFailure,
                    loaded = true,
                )
            }
        }
        if (!_anthropic.value.loaded) {
            val result = runCatching { secrets.get(ANTHROPIC_KEY) }
            _anthropic.update { current ->
                current.copy(
                    options = current.options.copy(apiKey = result.getOrNull().orEmpty()),
                    keyUnreadable = result.isFailure,
                    loaded = true,
                )
            }
        }
        // The early return comes after the other two engines. Moving it above them would skip
        // loading their keys once DeepL is loaded.
        if (_deepL.value.loaded) return
        val result = runCatching { secrets.get(DEEPL_KEY) }
        _deepL.update { current ->
            current.copy(
                apiKey = result.getOrNull().orEmpty(),
                keyUnreadable = result.isFailure,
                loaded = true,
            )
        }
    }

    /** The DeepL key, once loaded; setting stores or clears it (null), rejecting an invalid one. */
    var deepLKey: String?
        get() = _deepL.value.apiKey.ifEmpty { null }
        @Synchronized set(apiKey) {
            val trimmed = apiKey?.trim()
            if (trimmed == null) {
                secrets.remove(DEEPL_KEY)
            } else {
                // require throws before anything is stored, so an invalid key leaves both the secret
                // and the state unchanged. An all-blank key is not null, so it goes through validation
                // and is not treated as removal.
                require(isValidDeepLKey(trimmed)) { "The API key is not valid." }
                secrets.put(DEEPL_KEY, trimmed)
            }
            // Marking loaded here stops a later loadSecrets from replacing the value just set with the
            // stored one.
            _deepL.update { it.copy(apiKey = trimmed.orEmpty(), keyUnreadable = false, loaded = true) }
        }

    /** Changes which English variant DeepL returns. */
    fun setDeepLEnglishVariant(variant: DeepLEnglishVariant) {
        preferences.edit().putString("deepl_english_variant", variant.code).apply()
        _deepL.update { it.copy(englishVariant = variant) }
    }

    /** Changes DeepL's formality preference. */
    fun setDeepLFormality(formality: DeepLFormality) {
        preferences.edit().putString("deepl_formality", formality.code).apply()
        _deepL.update { it.copy(formality = formality) }
    }

    /** Validates and persists Claude endpoint settings together with the secret. */
    @Synchronized
    fun saveAnthropic(baseUrl: String, model: String, typedKey: String?, removeKey: Boolean = false) {
        loadSecrets()
        val normalizedUrl = normalizeAnthropicBaseUrl(baseUrl) ?: throw IllegalArgumentException("The server address is not valid.")
        val trimmedModel = model.trim().ifEmpty { "claude-haiku-5-5" }
        val newKey = typedKey?.trim()?.takeIf(String::isNotEmpty)
        if (newKey != null) require(isValidAnthropicKey(newKey)) { "The API key is not valid." }
        val previous = _anthropic.value.options
        // loadSecrets runs first so the previous key is the stored secret rather than the empty
        // placeholder every engine starts with. Otherwise a save that leaves the key alone would
        // see no key to keep.
        val resultKey = openAiKeyAfterSave(previous.apiKey, previous.baseUrl, normalizedUrl, newKey, removeKey)
        // A blank typed key counts as no new key, so sending spaces keeps the current one instead
        // of clearing it.
        val keyUntouched = newKey == null && !removeKey && openAiOrigin(normalizedUrl) == openAiOrigin(previous.baseUrl)
        if (!keyUntouched) {
            if (resultKey.isEmpty()) secrets.remove(ANTHROPIC_KEY) else secrets.put(ANTHROPIC_KEY, resultKey)
        }
        preferences.edit().apply {
            if (normalizedUrl == "https://api.anthropic.com") remove(ANTHROPIC_BASE_URL) else putString(ANTHROPIC_BASE_URL, normalizedUrl)
            if (trimmedModel == "claude-haiku-5-5") remove(ANTHROPIC_MODEL_NAME) else putString(ANTHROPIC_MODEL_NAME, trimmedModel)
        }.apply()
        // The secret store is written only when the key was typed, removed, or the server origin
        // changed. When none of these happen, an unreadable stored key stays in place instead of
        // being replaced by the empty value held in memory.
        _anthropic.update { AnthropicSettings(AnthropicOptions(normalizedUrl, trimmedModel, resultKey), keyUnreadable = it.keyUnreadable && keyUntouched, loaded = true) }
    }

    /** Whether a key has been saved (without reading the secret itself). */
    fun hasDeepLKey() = secrets.has(DEEPL_KEY)

    /**
     * Selects the automatic translation engine; unknown ids are ignored.
     * An engine among [OWN_TRANSLATION_ENGINES] also becomes the own
     * translation engine.
     */
    fun setTranslationEngine(id: String) {
        if (id !in TRANSLATION_ENGINES) return
        // Choosing "notebook-ai" changes the engine but leaves the remembered own engine as it
        // was.
        val editor = preferences.edit().putString(TRANSLATION_ENGINE, id)
        if (id in OWN_TRANSLATION_ENGINES) editor.putString(OWN_TRANSLATION_ENGINE, id)
        editor.apply()
        _translationEngine.value = id
        if (id in OWN_TRANSLATION_ENGINES) _ownTranslationEngine.value = id
    }

    fun setAiLevel(id: String) { preferences.edit().putString(AI_LEVEL, id).apply(); _aiLevel.value = id }
    fun hideAdvancedInfo() { preferences.edit().putBoolean(ADVANCED_INFO_HIDDEN, true).apply(); _advancedInfoHidden.value = true }

    // The OCR translation notice is confirmed once; the confirmed price is kept
    // together with the notice's version, so a newer version asks again.
    /** The price OCR translation was confirmed at, while that confirmation
     *  belongs to the current version of the notice. */
    fun ocrNoticePrice(): Int? {
        val confirmedAt = preferences.getInt(OCR_NOTICE_PRICE, 0)
        val confirmedVersion = preferences.getInt(OCR_NOTICE_VERSION_KEY, 0)
        // A price of 0 or less counts as unconfirmed, so confirmOcrNotice(0) reads back as null. A
        // stored version other than OCR_NOTICE_VERSION also reads as null, which asks again.
        return if (confirmedAt > 0 && confirmedVersion == OCR_NOTICE_VERSION)
            confirmedAt else null
    }

    fun confirmOcrNotice(price: Int) {
        preferences.edit()
            .putInt(OCR_NOTICE_PRICE, price)
            .putInt(OCR_NOTICE_VERSION_KEY, OCR_NOTICE_VERSION)
            .apply()
    }

    /** Validates and stores the OpenAI-compatible endpoint settings together with its key. */
    @Synchronized
    fun saveOpenAi(
        baseUrl: String,
        model: String,
        promptFormat: OpenAiPromptFormat,
        prompt: String,
        temperature: Double?,
        apiKey: String?,
        removeKey: Boolean = false,
    ) {
        // Every input is validated before loadSecrets and before any write, so a rejected save
        // changes nothing. An empty URL is allowed and stored as "".
        val trimmedUrl = baseUrl.trim()
        val normalizedUrl = if (trimmedUrl.isEmpty()) "" else normalizeOpenAiBaseUrl(trimmedUrl)
            ?: throw IllegalArgumentException("The server URL must start with http:// or https://.")
        val normalizedModel = model.trim()
        // These limits match the truncation applied on load (200 and 4000 characters). A longer
        // stored value would be cut, not rejected.
        if (normalizedModel.length > OPENAI_MODEL_MAX_LENGTH) {
            throw IllegalArgumentException("The model name is too long.")
        }
        val trimmedPrompt = prompt.trim()
        if (trimmedPrompt.length > OPENAI_PROMPT_MAX_LENGTH) {
            throw IllegalArgumentException("The prompt is longer than 4000 characters.")
        }
        loadSecrets()
        val current = _openAi.value
        val resultKey = openAiKeyAfterSave(
            current.options.apiKey,
            current.options.baseUrl,
            normalizedUrl,
            apiKey,
            removeKey,
        )
        // The resulting key is checked, not only a typed one, so a kept or carried-over key must
        // also pass validation.
        if (resultKey.isNotEmpty()) {
            require(isValidOpenAiKey(resultKey)) { "The API key is not valid." }
        }
        // The secret is written only when the key actually differs, and removed when the result is
        // empty. A key left untouched on the same origin is not written, so an unreadable one stays.
        val keyUntouched = apiKey.isNullOrBlank() && !removeKey &&
            openAiOrigin(normalizedUrl) == openAiOrigin(current.options.baseUrl)
        if (!keyUntouched) {
            if (resultKey.isEmpty()) secrets.remove(OPENAI_KEY)
            else if (resultKey != current.options.apiKey) secrets.put(OPENAI_KEY, resultKey)
        }

        val normalized = OpenAiCompatibleOptions(
            baseUrl = normalizedUrl,
            model = normalizedModel,
            promptFormat = promptFormat,
            prompt = trimmedPrompt,
            temperature = normalizeOpenAiTemperature(temperature),
            apiKey = resultKey,
        )
        preferences.edit()
            .putString(OPENAI_BASE_URL, normalized.baseUrl)
            .putString(OPENAI_MODEL, normalized.model)
            .putString(OPENAI_PROMPT_FORMAT, normalized.promptFormat.code)
            .putString(OPENAI_PROMPT, normalized.prompt)
            .putString(OPENAI_TEMPERATURE, normalized.temperature?.toString().orEmpty())
            .apply()
        _openAi.value = OpenAiCompatibleSettings(
            normalized, keyUnreadable = current.keyUnreadable && keyUntouched, loaded = true)
    }

    // Sorting and search scope of the words list.
    private val _wordsSort = MutableStateFlow(WordsSort.fromKey(preferences.getString(WORDS_SORT, null)))
    val wordsSort = _wordsSort.asStateFlow()
    private val _wordsSearchScope = MutableStateFlow(WordsSearchScope.fromKey(preferences.getString(WORDS_SEARCH_SCOPE, null)))
    val wordsSearchScope = _wordsSearchScope.asStateFlow()

    fun setWordsSort(sort: WordsSort) { preferences.edit().putString(WORDS_SORT, sort.key).apply(); _wordsSort.value = sort }
    fun setWordsSearchScope(scope: WordsSearchScope) {
        preferences.edit().putString(WORDS_SEARCH_SCOPE, scope.key).apply()
        _wordsSearchScope.value = scope
    }

    private val _usageStatsEnabled = MutableStateFlow(preferences.getBoolean(USAGE_STATS, true))
    val usageStatsEnabled = _usageStatsEnabled.asStateFlow()

    fun setUsageStatsEnabled(on: Boolean) {
        preferences.edit().putBoolean(USAGE_STATS, on).apply()
        _usageStatsEnabled.value = on
    }

    // Stored sync state, kept as an opaque JSON string.
    /** The persisted sync state, as JSON. */
    fun syncStateJson(): String? = preferences.getString(SYNC_STATE, null)

    /** Replaces the persisted sync state, written synchronously. */
    fun setSyncStateJson(json: String) {
        // commit blocks until the value is written, so it is on disk when this returns. The other
        // setters use apply, which only queues the write.
        preferences.edit().putString(SYNC_STATE, json).commit()
    }

    // The account state lives in the preferences, the session token in the
    // secure store.
    fun accountStateJson(): String? = preferences.getString(ACCOUNT_STATE, null)
    fun setAccountStateJson(json: String) =
        preferences.edit().putString(ACCOUNT_STATE, json).apply()

    /**
     * A failed read returns null, the same as no stored session.
     */
    fun accountSession(): String? = runCatching { secrets.get(ACCOUNT_SESSION) }.getOrNull()
    fun setAccountSession(token: String?) {
        // Null removes the token rather than storing an empty one.
        if (token == null) secrets.remove(ACCOUNT_SESSION) else secrets.put(ACCOUNT_SESSION, token)
    }

    // The pending Stripe purchase id, written synchronously and cleared with null.
    fun stripePurchaseId(): String? = preferences.getString(STRIPE_PURCHASE, null)
    fun setStripePurchaseId(id: String?) {
        val editor = preferences.edit()
        if (id == null) editor.remove(STRIPE_PURCHASE)
        else editor.putString(STRIPE_PURCHASE, id)
        // commit here too, so a set or cleared purchase id is written before the call returns.
        editor.commit()
    }

    private companion object {
        /** The engine ids accepted as the automatic translation engine. */
        val TRANSLATION_ENGINES = setOf(
            "notebook-ai",
            "anthropic",
            "deepl",
            "openai-compatible",
        )

        /** The engine ids that are also remembered as the own translation engine. */
        val OWN_TRANSLATION_ENGINES = setOf(
            "deepl", "openai-compatible", "anthropic")

        val DEFAULT_THEME_MODE = ThemeMode.Auto
        val DEFAULT_THEME_COLOR = ThemeColor.Pine
        val DEFAULT_NAVIGATION_STYLE = NavigationStyle.BottomBar
        const val DEFAULT_TRUE_BLACK = false
        const val DEFAULT_WALLPAPER_COLORS = false
        const val DEFAULT_JAPANESE_TEXT_SCALE = 1f
        const val DEFAULT_POPUP_ACRYLIC = true

        // Preference and secret keys.
        const val ACCOUNT_SESSION = "account_session_token"
        const val ACCOUNT_STATE = "account_state"
        const val ADVANCED_INFO_HIDDEN = "advanced_info_hidden"
        const val AI_LEVEL = "ai_level"
        const val ANTHROPIC_BASE_URL = "anthropic_base_url"
        const val ANTHROPIC_KEY = "anthropic_api_key"
        const val ANTHROPIC_MODEL_NAME = "anthropic_model"
        const val CLEAR_WORD_HINTS = "clear_word_hints"
        const val CLOSE_POPUP_ON_SAVE = "close_popup_on_save"
        const val CURRENT_COLLECTION = "current_collection_id"
        const val DEEPL_ENGLISH = "deepl_english_variant"
        const val DEEPL_FORMALITY = "deepl_formality"
        const val DEEPL_KEY = "deepl_api_key"
        const val FLOATING_BUTTON_ENABLED = "floating_button_enabled"
        const val GLOSS_LANGUAGE = "gloss_language"
        const val JAPANESE_TEXT_SCALE = "japanese_text_scale"
        const val LAUNCH_COLLECTION = "launch_collection_id"
        const val LAUNCH_COLLECTION_USED_AT = "launch_collection_used_at"
        const val NAVIGATION_STYLE = "navigation_style"
        const val OCR_NOTICE_PRICE = "ocr_notice_price"
        const val OCR_NOTICE_VERSION = 1
        const val OCR_NOTICE_VERSION_KEY = "ocr_notice_version"
        const val OPENAI_BASE_URL = "openai_base_url"
        const val OPENAI_KEY = "openai_api_key"
        const val OPENAI_MODEL = "openai_model"
        const val OPENAI_PROMPT = "openai_prompt"
        const val OPENAI_PROMPT_FORMAT = "openai_prompt_format"
        const val OPENAI_TEMPERATURE = "openai_temperature"
        const val OWN_TRANSLATION_ENGINE = "own_translation_engine"
        const val POPUP_ACRYLIC = "popup_acrylic"
        const val POPUP_CARD_BOTTOM = "popup_card_bottom"
        const val POPUP_OPACITY = "popup_opacity"
        const val POPUP_SEE_THROUGH = "popup_see_through"
        const val SAVE_WITH_TRANSLATION = "save_with_translation"
        const val SETUP_DONE = "setup_done"
        const val STRIPE_PURCHASE = "stripe_purchase_id"
        const val SYNC_STATE = "sync_state"
        const val THEME_COLOR = "theme_color"
        const val THEME_MODE = "theme_mode"
        const val TRANSLATE_BY_DEFAULT = "translate_by_default"
        const val TRANSLATION_ENGINE = "translation_engine"
        const val TRANSLATION_LANGUAGE = "translation_language"
        const val TRUE_BLACK = "true_black"
        const val USAGE_STATS = "usage_stats"
        const val WALLPAPER_COLORS = "wallpaper_colors"
        const val WORDS_SEARCH_SCOPE = "words_search_scope"
        const val WORDS_SORT = "words_sort"
    }
}
