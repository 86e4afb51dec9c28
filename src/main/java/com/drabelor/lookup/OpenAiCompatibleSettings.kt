/*
 * Pairs the OpenAI-compatible options with whether loadSecrets has run and whether reading the key
 * failed.
 */
package com.drabelor.lookup

import com.drabelor.lookup.translation.OpenAiCompatibleOptions

data class OpenAiCompatibleSettings(
    val options: OpenAiCompatibleOptions,
    val keyUnreadable: Boolean = false,
    val loaded: Boolean = false,
)
