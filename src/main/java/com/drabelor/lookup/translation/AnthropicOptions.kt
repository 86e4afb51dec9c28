package com.drabelor.lookup.translation

/** Anthropic Messages API settings. */
data class AnthropicOptions(
    val baseUrl: String = ANTHROPIC_API_BASE,
    val model: String = ANTHROPIC_MODEL,
    val apiKey: String = "",
) {
    // Hides the key; only whether one is set is shown.
    override fun toString(): String =
        "AnthropicOptions(baseUrl=$baseUrl, model=$model, hasKey=${apiKey.isNotEmpty()})"
}
