package com.drabelor.lookup.dictionary

/**
 * Identity of a downloaded gloss pack, including its attribution and licence.
 */
data class GlossPackInfo(
    val language: String,
    val version: String,
    val source: String,
    val licence: String,
    val licenceUrl: String,
    val attribution: String,
    val builtAgainst: String? = null,
    val entryCount: Int? = null,
    val reviewedEntries: Int? = null,
)
