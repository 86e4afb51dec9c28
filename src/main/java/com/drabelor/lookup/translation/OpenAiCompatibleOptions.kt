package com.drabelor.lookup.translation

/**
 * Settings for an openai-compatible translation endpoint.
 */
data class OpenAiCompatibleOptions(
    val baseUrl: String = "",
    val model: String = "",
    val promptFormat: OpenAiPromptFormat = OpenAiPromptFormat.GENERIC,
    val prompt: String = "",
    val temperature: Double? = OPENAI_DEFAULT_TEMPERATURE,
    /** The key is left out of toString. */
    val apiKey: String = "",
) {
    /** Joins the settings that shape a translation; the key is not part of it. */
    val scope: String
        get() = listOf(
            baseUrl,
            model,
            promptFormat.code,
            prompt,
            temperature?.toString().orEmpty(),
        ).joinToString("\u0000")

    /**
     * The key itself and the prompt are left out. Only whether a key is set is shown, so logging
     * these options never prints the key.
     */
    override fun toString(): String =
        "OpenAiCompatibleOptions(baseUrl=$baseUrl, model=$model, " +
            "promptFormat=$promptFormat, temperature=$temperature, " +
            "hasKey=${apiKey.isNotEmpty()})"
}
