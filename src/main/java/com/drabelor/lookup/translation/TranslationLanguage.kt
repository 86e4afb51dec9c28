package com.drabelor.lookup.translation

import androidx.annotation.StringRes
import com.drabelor.lookup.R

/**
 * Target languages for translation. [code] is the language code of the target;
 * [label] is a string resource id for its display name.
 */
enum class TranslationLanguage(val code: String, @StringRes val label: Int) {
    EN("en", R.string.translation_language_en),
    ZH_HANS("zh-Hans", R.string.translation_language_zh_hans),
    ZH_HANT("zh-Hant", R.string.translation_language_zh_hant),
    KO("ko", R.string.translation_language_ko),
    DE("de", R.string.translation_language_de),
    FR("fr", R.string.translation_language_fr),
    ES("es", R.string.translation_language_es),
    RU("ru", R.string.translation_language_ru),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive: "zh-hans" or null gives null, not a fallback.
         */
        fun fromCode(code: String?): TranslationLanguage? = entries.firstOrNull { it.code == code }

        /**
         * The translation target for a given app locale.
         *
         * Non-Chinese locales get English. For Chinese, Traditional is chosen by
         * the "Hant" script, or, when no script is given, by Taiwan, Hong Kong or
         * Macau as the country; everything else gets Simplified.
         */
        fun forAppLanguage(language: String, script: String, country: String): TranslationLanguage =
            when {
                language != "zh" -> EN
                // An explicit script decides; only without one does the region count.
                script == "Hant" -> ZH_HANT
                // Any other explicit script, such as "Hans", gives Simplified even when the
                // country is "TW".
                script.isNotEmpty() -> ZH_HANS
                // Only reached with an empty script string, so callers must pass "" rather than
                // omit the script.
                country in setOf("TW", "HK", "MO") -> ZH_HANT
                else -> ZH_HANS
            }
    }
}
