package com.drabelor.lookup.translation

/** One chat-completions message. */
data class OpenAiMessage(val role: String, val content: String)
