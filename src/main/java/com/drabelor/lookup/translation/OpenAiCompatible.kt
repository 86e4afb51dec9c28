package com.drabelor.lookup.translation

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/** Fixed list for the shared openai-compatible engine's {target} substitution. */
private val LANGUAGE_NAMES: Map<TranslationLanguage, String> = mapOf(
    TranslationLanguage.EN to "English",
    TranslationLanguage.ZH_HANS to "Simplified Chinese",
    TranslationLanguage.ZH_HANT to "Traditional Chinese",
    TranslationLanguage.KO to "Korean",
    TranslationLanguage.DE to "German",
    TranslationLanguage.FR to "French",
    TranslationLanguage.ES to "Spanish",
    TranslationLanguage.RU to "Russian",
)

/** Engine id of the openai-compatible translator. */
const val OPENAI_COMPATIBLE_ENGINE_ID: String = "openai-compatible"

/**
 * Default prompt for the shared openai-compatible engine. {target} is
 * replaced by the target language's English name and {source} by "Japanese".
 */
val DEFAULT_OPENAI_COMPATIBLE_PROMPT: String = listOf(
    "You are a professional translator of Japanese.",
    "Translate the Japanese text the user gives you into natural {target}, whether it comes from a book, an article, a game, or a message.",
    "Keep the tone, speech style, and names of the original.",
    "Reply with the translation only, without notes, quotes, romaji, or the original text.",
).joinToString(" ")

/** Request timeout, in seconds. */
const val OPENAI_TIMEOUT_SECONDS: Int = 90

/** Default sampling temperature. */
const val OPENAI_DEFAULT_TEMPERATURE: Double = 0.2

/** Default sampling temperature for Sakura models. */
const val SAKURA_DEFAULT_TEMPERATURE: Double = 0.3

/** Nucleus sampling sent for Sakura requests. */
const val SAKURA_TOP_P: Double = 0.8

/** Default system prompt for the Sakura prompt format. */
const val SAKURA_SYSTEM_PROMPT: String =
    "你是一个视觉小说翻译模型，可以通顺地使用给定的术语表以指定的风格将日文翻译成简体中文，" +
    "并联系上下文正确使用人称代词，注意不要混淆使役态和被动态的主语和宾语，不要擅自添加原文中没有的特殊符号，" +
    "也不要擅自增加或减少换行。"

/** Parts of the Sakura user message. */
private const val SAKURA_GLOSSARY_HEADER: String = "参考以下术语表（可为空，格式为src->dst #备注）："

private const val SAKURA_HISTORY_HEADER: String = "历史翻译："

private const val SAKURA_INSTRUCTION: String = "根据以上术语表的对应关系和备注，" +
    "结合历史剧情和上下文，将下面的文本从日文翻译成简体中文："

/** How many previous translations to include. */
private const val SAKURA_HISTORY_LIMIT: Int = 3

/** Longest accepted custom prompt. */
const val OPENAI_PROMPT_MAX_LENGTH: Int = 4_000

/** Longest accepted model id. */
const val OPENAI_MODEL_MAX_LENGTH: Int = 200

/** Longest accepted API key. */
private const val API_KEY_MAX_LENGTH: Int = 500

/** The scheme://host[:port] of a base URL, or "" when it is not a valid http(s) URL. */
fun openAiOrigin(baseUrl: String): String {
    val parsed = parseHttpUrl(baseUrl) ?: return ""
    return originOf(parsed)
}

/**
 * Canonicalizes a base URL to its origin plus path, without trailing slashes
 * or an endpoint suffix. Null for blank, invalid, or credential-carrying input.
 */
fun normalizeOpenAiBaseUrl(value: String?): String? {
    val input = value?.takeIf { it.isNotBlank() } ?: return null
    val parsed = parseHttpUrl(input) ?: return null
    // A URL carrying a user name or password before the host is rejected rather than stripped.
    if (parsed.rawUserInfo != null) return null
    // Trailing slashes go before the endpoint suffix, so a path of "/v1/chat/completions/" becomes
    // "/v1", and "/v1/models" also becomes "/v1". Only one suffix is removed.
    val path = parsed.rawPath.orEmpty().replace(Regex("/+$"), "")
        .replace(Regex("/(chat/completions|completions|models)$"), "")
    return originOf(parsed) + path
}

private fun hostOf(baseUrl: String): String? {
    val host = parseHttpUrl(baseUrl)?.host ?: return null
    // URI.host keeps the brackets around IPv6 literals. They are removed so the "::1", "fd" and
    // "fe80:" checks see the bare address.
    return host.removePrefix("[").removeSuffix("]").lowercase(Locale.ROOT)
}

/** True for a loopback endpoint (a model server running on this machine). */
fun isLocalOpenAiBaseUrl(baseUrl: String): Boolean {
    val host = hostOf(baseUrl) ?: return false
    return host == "localhost" || host.endsWith(".localhost") || host == "::1" ||
        host.matches(Regex("^127(\\.\\d{1,3}){3}$"))
}

/** True for a loopback endpoint, a private or link-local LAN address, or a
 * local network name (.local, .lan). */
fun isLanOpenAiBaseUrl(baseUrl: String): Boolean {
    if (isLocalOpenAiBaseUrl(baseUrl)) return true
    val host = hostOf(baseUrl) ?: return false
    if (host.endsWith(".local") || host.endsWith(".lan")) return true
    // A colon marks an IPv6 literal. The "fd" prefix covers unique-local addresses and "fe80:"
    // covers link-local ones.
    if (host.contains(':') && (host.startsWith("fd") || host.startsWith("fe80:"))) {
        return true
    }
    return host.matches(
        Regex("^(10\\.\\d{1,3}|192\\.168|172\\.(1[6-9]|2\\d|3[01])|169\\.254)(\\.\\d{1,3}){2}$"),
    )
}

/** True for a plain-http endpoint that is not on this machine. */
fun isCleartextRemoteOpenAiBaseUrl(baseUrl: String): Boolean =
    baseUrl.startsWith("http://") && !isLocalOpenAiBaseUrl(baseUrl)

fun isValidOpenAiKey(apiKey: String): Boolean =
    apiKey.isNotEmpty() &&
        apiKey.length <= API_KEY_MAX_LENGTH &&
        apiKey.all { !it.isWhitespace() }

/** Rounds to two decimals and clamps to 0..2; non-finite values become null. */
fun normalizeOpenAiTemperature(value: Double?): Double? {
    if (value == null) return null
    if (value.isInfinite() || value.isNaN()) return null
    // For example, 0.256 becomes 25.6, then 26, then 0.26. After rounding, 3.7 is clamped to 2.0
    // and -0.5 to 0.0.
    val rounded = Math.round(value * 100) / 100.0
    return rounded.coerceIn(0.0, 2.0)
}

/**
 * The key kept after saving settings. A typed (non-blank) key wins; otherwise
 * the saved key is dropped when removal was asked for or when the endpoint's
 * origin changed.
 */
fun openAiKeyAfterSave(
    savedKey: String,
    savedBaseUrl: String,
    newBaseUrl: String,
    typedKey: String?,
    removeKey: Boolean,
): String {
    // A blank typed key counts as no key. A typed key is stored trimmed.
    if (!typedKey.isNullOrBlank()) return typedKey.trim()
    if (removeKey) return ""
    // Only the origin is compared, so changing the path keeps the saved key, but a new scheme,
    // host or port drops it.
    return if (openAiOrigin(newBaseUrl) == openAiOrigin(savedBaseUrl)) savedKey else ""
}

/** Strips reasoning blocks (<think>...</think>) from model output. */
fun cleanModelOutput(content: String): String =
    content
        .replace(Regex("(?is)<think>.*?</think>"), "")
        .replace(Regex("(?is)^.*?</think>"), "") // truncated open blocks
        .trim()

fun buildOpenAiMessages(
    text: String,
    target: TranslationLanguage,
    prompt: String,
    format: OpenAiPromptFormat = OpenAiPromptFormat.GENERIC,
    history: List<String> = emptyList(),
    terms: TranslationTerms? = null,
): List<OpenAiMessage> {
    // The Sakura format ignores the target language. The glossary header and its blank line are
    // always sent, even when terms is null.
    if (format == OpenAiPromptFormat.SAKURA) {
        // History entries are joined by newlines and followed by a blank line. The whole block is
        // omitted when there is no history.
        val historyBlock = if (history.isEmpty()) "" else "$SAKURA_HISTORY_HEADER${history.joinToString("\n")}\n\n"
        // A custom Sakura prompt is sent verbatim, with no {target} or {source} substitution.
        val template = prompt.ifEmpty { SAKURA_SYSTEM_PROMPT }
        return listOf(
            OpenAiMessage("system", template),
            OpenAiMessage(
                "user",
                historyBlock +
                    SAKURA_GLOSSARY_HEADER +
                    "\n" +
                    (terms?.sakuraSection() ?: "") +
                    "\n" +
                    SAKURA_INSTRUCTION +
                    "\n" +
                    text,
            ),
        )
    }
    // Only an empty prompt falls back to the default; a whitespace-only prompt is sent as is.
    val template = prompt.ifEmpty { DEFAULT_OPENAI_COMPATIBLE_PROMPT }
    // getValue throws NoSuchElementException for a target missing from LANGUAGE_NAMES.
    val systemContent = template
        .replace("{target}", LANGUAGE_NAMES.getValue(target))
        .replace("{source}", "Japanese")
    // The terms section is prepended directly to the text, with no separator added here.
    val section = terms?.promptSection(target) ?: ""
    return listOf(
        OpenAiMessage("system", systemContent),
        OpenAiMessage("user", section + text),
    )
}

/** Parses a trimmed http(s) URL with a host; null otherwise. */
private fun parseHttpUrl(value: String): URI? {
    val uri = try {
        // Surrounding whitespace is trimmed, so pasted URLs with spaces or newlines still parse.
        URI(value.trim())
    } catch (_: URISyntaxException) {
        return null
    }
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    if (scheme != "http" && scheme != "https") return null
    // java.net.URI gives a null host for opaque forms such as "http:foo" and for authorities it
    // cannot parse as a server, such as names with underscores.
    if (uri.host.isNullOrEmpty()) return null
    return uri
}

/** scheme://host[:port] in lower case, default ports dropped. */
private fun originOf(uri: URI): String {
    // The scheme is non-null here because parseHttpUrl already required http or https.
    val scheme = uri.scheme.lowercase(Locale.ROOT)
    val defaultPort = if (scheme == "https") 443 else 80
    // A port of -1 means none was given. The scheme's default port is dropped too, so https on 443
    // and https without a port give the same origin, while 8080 is kept.
    val port = if (uri.port != -1 && uri.port != defaultPort) ":${uri.port}" else ""
    val host = uri.host.lowercase(Locale.ROOT)
    return "$scheme://$host$port"
}
