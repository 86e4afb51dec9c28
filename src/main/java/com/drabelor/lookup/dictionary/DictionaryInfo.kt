/*
 * Holds dictionary metadata as read by DictionaryIndexFile; entryCount is null when missing or not
 * positive.
 */
package com.drabelor.lookup.dictionary

data class DictionaryInfo(
    val datasetVersion: String,
    val entryCount: Int?,
    val retrievedAt: String?,
    val sourceUrl: String?,
    val glossLanguages: List<String>,
    val notices: List<String>,
    val tagLabels: Map<String, String> = emptyMap(),
    val sha256: String? = null
)
