package com.drabelor.lookup.usage

/** The app's state as the ping reports it, gathered when a ping is due. */
internal data class UsageSnapshot(
    val signedIn: Boolean,
    val syncOn: Boolean,
    /** The device's region code; anything but two capital letters is sent as "". */
    val locale: String,
    val appLanguage: String,
    val translationLanguage: String,
    val translationEngine: String,
    val offlineDictionaries: Boolean,
    val glossLanguage: String,
    val searchScope: String,
    val sortOrder: String,
    val themeMode: String,
    val wordCount: Int,
    val collectionCount: Int,
    val wordsOutsideInbox: Int,
)
