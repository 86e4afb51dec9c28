package com.drabelor.lookup.translation

/** DeepL needs English to say which variant. Other targets go through `deepLTargetLanguage`. */
enum class DeepLEnglishVariant(val code: String) { EN_US("EN-US"), EN_GB("EN-GB") }
