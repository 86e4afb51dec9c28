package com.drabelor.lookup

import com.drabelor.lookup.translation.AnthropicOptions

/** Claude API configuration. */
data class AnthropicSettings(
    val options: AnthropicOptions,
    /** A key is saved but could not be read. */
    val keyUnreadable: Boolean = false,
    /** Whether the settings have been loaded. */
    val loaded: Boolean = false,
)
