package com.drabelor.lookup.translation

const val DEEPL_ENGINE_ID = "deepl"

/** Where to get a key. */
const val DEEPL_SIGNUP_URL = "https://www.deepl.com/pro-api"

/** Free-tier keys end `:fx` and live on a different host. */
fun isDeepLFreeKey(apiKey: String): Boolean = apiKey.endsWith(":fx")

/**
 * The host is chosen by key suffix alone, so a free key always goes to api-free.
 */
fun deepLServer(apiKey: String): String =
  if (isDeepLFreeKey(apiKey)) "https://api-free.deepl.com" else "https://api.deepl.com"

/** Upper bound on the key's length. */
private const val API_KEY_MAX_LENGTH = 200

/**
 * Rejects empty keys, keys over 200 chars, and keys with whitespace anywhere.
 */
fun isValidDeepLKey(apiKey: String): Boolean =
  apiKey.isNotEmpty() && apiKey.length <= API_KEY_MAX_LENGTH && apiKey.none { it.isWhitespace() }

/** DeepL writes the bare language code; English and Chinese are the two that need the variant
 * spelled out. */
fun deepLTargetLanguage(language: TranslationLanguage, englishVariant: DeepLEnglishVariant): String =
  when (language) {
    // Every other language is sent as its code uppercased.
    TranslationLanguage.EN -> englishVariant.code
    TranslationLanguage.ZH_HANS -> "ZH-HANS"
    TranslationLanguage.ZH_HANT -> "ZH-HANT"
    else -> language.code.uppercase()
  }

/** Request timeout in milliseconds. */
private const val TIMEOUT_MS = 20_000
