package com.drabelor.lookup.account

/**
 * An explanation of a looked-up word or passage.
 *
 * [sense] is kept with the explanation but never rendered as its own line.
 */
data class Explanation(
    val meaning: String,
    val nuance: String,
    val grammar: String,
    val gloss: String = "",
    val sense: String? = null,
) {
    /** The trimmed gloss, or the trimmed meaning when the gloss is empty. */
    fun asExplanation(): String {
        // A gloss of only whitespace counts as empty, so the trimmed meaning is used instead.
        val value = gloss.trim()
        return when {
            value.isNotEmpty() -> value
            else -> meaning.trim()
        }
    }

    /**
     * The notes sections in display order, optionally headed by the gloss.
     */
    fun asNotes(
        meaningLabel: String,
        nuanceLabel: String,
        grammarLabel: String,
        withGloss: Boolean = true,
    ): String {
        // Sections with blank bodies are dropped so no empty heading appears, and the order stays
        // meaning, nuance, grammar.
        val sections = listOf(
            meaningLabel to meaning,
            nuanceLabel to nuance,
            grammarLabel to grammar,
        ).filter { it.second.isNotBlank() }
            .map { (title, body) -> "### $title\n${body.trim()}" }
        // The gloss, in bold, leads the notes when requested and not empty.
        val gloss = gloss.trim().takeIf { withGloss && it.isNotEmpty() }?.let { "**$it**" }
        // Example: gloss "run" and only meaning "to move fast" give "**run**\n\n### Meaning\nto
        // move fast"; with nothing non-blank the result is "".
        return ((gloss?.let { listOf(it) } ?: emptyList()) + sections).joinToString("\n\n")
    }
}
