package com.drabelor.lookup.notebook

/**
 * Immutable record of dictionary provenance: provider, dataset version, entry id, sense index,
 * original glosses and attribution and licence strings; glossLanguage may be null, and userEdited
 * is false unless set.
 */
data class DictionaryAttribution(
    val provider: String,
    val datasetVersion: String,
    val entryId: String,
    val senseIndex: Int,
    val originalGlosses: List<String>,
    val glossLanguage: String?,
    val attribution: String,
    val licenseUrl: String,
    val userEdited: Boolean = false,
)
