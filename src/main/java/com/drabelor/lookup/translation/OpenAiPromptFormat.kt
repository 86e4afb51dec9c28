package com.drabelor.lookup.translation

/** How the messages for an OpenAI-compatible server are written; [code] is the stored form. */
enum class OpenAiPromptFormat(val code: String) {
    GENERIC("generic"),
    SAKURA("sakura"),
    ;

    companion object {
        /** An unknown or missing code reads as [GENERIC]. */
        fun fromCode(code: String?): OpenAiPromptFormat = entries.firstOrNull { it.code == code } ?: GENERIC
    }
}
