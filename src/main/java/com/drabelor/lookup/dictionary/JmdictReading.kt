package com.drabelor.lookup.dictionary

/** A reading, with the flags that say which headwords it belongs to. */
data class JmdictReading(
    val text: String,
    val restrictions: List<String>,
    val noKanji: Boolean,
    val priorities: List<String>,
)
