package com.drabelor.lookup.dictionary

/** A written form of an entry. */
data class JmdictHeadword(
    val text: String,
    /** Priority markers; a non-empty list marks a common word. */
    val priorities: List<String>,
)
