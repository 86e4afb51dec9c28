/*
 * Holds one saved notebook entry: its text, key word, selection offsets, explanation, timestamps
 * and source, plus optional extras that default to null.
 */
package com.drabelor.lookup.notebook

/**
 * Equality, hashCode and copy cover only the constructor fields, so label is recomputed on each
 * read and never compared.
 */
data class Entry(
    val id: String,
    val collectionId: String,
    val text: String,
    val keyWord: String,
    val selectionStart: Int,
    val selectionEnd: Int,
    val explanation: String,
    val dictionaryHeadword: String?,
    val createdAt: String,
    val updatedAt: String,
    val source: EntrySource,
    val reading: String? = null,
    val notes: String? = null,
    val dictionary: DictionaryAttribution? = null,
    val translation: String? = null,
    val sourceReference: String? = null,
    val screenshot: String? = null,
    val screenshotMark: ScreenshotMark? = null
) {
    /** The trimmed dictionary headword when present and non-empty, otherwise the key word. */
    val label: String
        get() = dictionaryHeadword?.trim()?.takeIf { it.isNotEmpty() } ?: keyWord
}
