package com.drabelor.lookup.ui

/**
 * Chip label for a source option: the any/none markers in words, a real
 * source name verbatim with its entry count as a suffix.
 */
internal class SourceLabel(
    private val anySource: String,
    private val noSource: String,
    private val counts: Map<String, Int>,
) : (String?) -> String {
    override fun invoke(source: String?): String =
        when {
            source == null -> anySource
            // This marker must match the one SourceFilterItem uses exactly, including its leading
            // space.
            source == " no-source" -> noSource
            else -> counts[source]?.let { "$source ($it)" } ?: source
        }
}
