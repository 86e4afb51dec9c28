package com.drabelor.lookup

import com.drabelor.lookup.translation.DeepLEnglishVariant
import com.drabelor.lookup.translation.DeepLFormality
import com.drabelor.lookup.translation.DeepLOptions

/**
 * The DeepL configuration the translation options care about. [keyUnreadable] means a
 * key is saved but could not be read.
 */
data class DeepLSettings(
    val apiKey: String,
    val englishVariant: DeepLEnglishVariant,
    val formality: DeepLFormality,
    val keyUnreadable: Boolean = false,
    /** Whether the settings have been loaded. */
    val loaded: Boolean = false,
) {
    /**
     * Built on every read from the current fields, so a copy() with a new key, variant or
     * formality always yields matching options without separate cached state.
     */
    val options: DeepLOptions
        get() = DeepLOptions(apiKey, englishVariant, formality)

    // Never prints the key itself, only whether one is set.
    override fun toString(): String =
        "DeepLSettings(hasKey=${apiKey.isNotEmpty()}, englishVariant=$englishVariant, " +
            "formality=$formality, keyUnreadable=$keyUnreadable, loaded=$loaded)"
}
