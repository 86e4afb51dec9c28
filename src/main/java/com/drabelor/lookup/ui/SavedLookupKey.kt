package com.drabelor.lookup.ui

/**
 * A saved lookup, identified by its selection range and the dictionary
 * entry and sense it was made against.
 */
data class SavedLookupKey(
    val start: Int,
    val end: Int,
    val dictionaryEntryId: String?,
    val dictionarySenseIndex: Int?,
)
