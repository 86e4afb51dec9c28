package com.drabelor.lookup.translation

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/** Built-in Anthropic API endpoint. */
const val ANTHROPIC_API_BASE = "https://api.anthropic.com"

/** Default model. */
const val ANTHROPIC_MODEL = "claude-haiku-5-5"

/** Engine id. */
const val ANTHROPIC_ENGINE_ID = "anthropic"

/** Anthropic Messages API version header. */
const val ANTHROPIC_VERSION = "2023-06-01"

/** `max_tokens` for translation requests. */
const val ANTHROPIC_MAX_TOKENS = 2048

/** Console page where Anthropic API keys are created. */
const val ANTHROPIC_KEYS_URL = "https://console.anthropic.com/settings/keys"

/**
 * Validate an Anthropic base URL and return its canonical form.
 *
 * Blank → [ANTHROPIC_API_BASE]. Rejects embedded credentials, schemes other
 * than https (except http to a local server), and unparseable input. A
 * trailing `/v1/messages`, `/v1/models`, or bare `/v1` is stripped.
 * Returns null when [raw] is present but unusable.
 */
fun normalizeAnthropicBaseUrl(raw: String?): String? {
    // Absent or blank input means the default server. Null is returned only for input that is
    // present but unusable.
    if (raw.isNullOrBlank()) return ANTHROPIC_API_BASE
    val uri = try {
        URI(raw.trim())
    } catch (_: URISyntaxException) {
        return null
    }
    val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
    // Host-less URIs such as "api.anthropic.com" with no scheme are rejected, as is any user-info
    // part.
    if (uri.host.isNullOrEmpty() || uri.rawUserInfo != null) return null
    // rawAuthority keeps any port in the origin.
    val origin = "$scheme://${uri.rawAuthority}"
    if (scheme != "https" && !(scheme == "http" && isLocalOpenAiBaseUrl(origin))) return null
    var path = uri.rawPath.orEmpty().replace(Regex("/+$"), "")
    path = path.replace(Regex("/v1(/messages|/models)?$"), "")
    return origin.lowercase(Locale.ROOT) + path
}

/** True when [baseUrl]'s origin is the built-in Anthropic server. */
fun isAnthropicServer(baseUrl: String): Boolean =
    openAiOrigin(baseUrl) == openAiOrigin(ANTHROPIC_API_BASE)

/** Key sanity check: non-empty, bounded, no whitespace. */
fun isValidAnthropicKey(apiKey: String): Boolean =
    apiKey.isNotEmpty() && apiKey.length <= ANTHROPIC_API_KEY_MAX_LENGTH && apiKey.none { it.isWhitespace() }

private const val ANTHROPIC_API_KEY_MAX_LENGTH = 500

/**
 * System prompt: [DEFAULT_OPENAI_COMPATIBLE_PROMPT] with the target and
 * source languages filled in.
 */
fun anthropicSystemPrompt(target: TranslationLanguage): String =
    DEFAULT_OPENAI_COMPATIBLE_PROMPT
        .replace("{target}", anthropicLanguageName(target))
        .replace("{source}", "Japanese")

/**
 * This when is exhaustive, so a new TranslationLanguage will not compile until it is named here.
 */
private fun anthropicLanguageName(target: TranslationLanguage): String = when (target) {
    TranslationLanguage.EN -> "English"
    TranslationLanguage.ZH_HANS -> "Simplified Chinese"
    TranslationLanguage.ZH_HANT -> "Traditional Chinese"
    TranslationLanguage.KO -> "Korean"
    TranslationLanguage.DE -> "German"
    TranslationLanguage.FR -> "French"
    TranslationLanguage.ES -> "Spanish"
    TranslationLanguage.RU -> "Russian"
}
