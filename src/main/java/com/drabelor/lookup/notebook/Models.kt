/*
 * Holds the shared constants and pure checks that run before notebook rows are written. The term
 * and entry checks return the message of the first failing rule, or null when everything passes,
 * while collection names map to string resources. validateEntry relies on isSurrogateBoundary so
 * that a selection never splits a surrogate pair. sameCollectionName supplies the comparison that
 * NotebookDatabase uses to detect duplicate collection names.
 */
package com.drabelor.lookup.notebook

import androidx.annotation.StringRes
import com.drabelor.lookup.R
import java.util.UUID

/**
 * NotebookDatabase writes these same values as literals when it seeds or revives the inbox, so the
 * constants and those literals must stay in step.
 */
const val INBOX_COLLECTION_ID = "inbox"
const val INBOX_COLLECTION_NAME = "Inbox"

/**
 * Allowed source kinds; setCollectionKind rejects any other non-null value.
 */
val SOURCE_KINDS = listOf("vn", "novel", "game", "manga", "web", "other")

/**
 * Matches the kind in the entries table's default source_json.
 */
const val DEFAULT_SOURCE_KIND = "novel"

/**
 * A random UUID string, used as the id of new collections.
 */
fun newId(): String = UUID.randomUUID().toString()

fun validateTerm(
    text: String,
    written: String?,
    translation: String?,
    note: String?,
): String? = when {
    // Rules run in order and only the first failure is reported. Text must be non-blank, and null
    // optional fields count as length 0. All lengths are UTF-16 units from String.length.
    text.isBlank() || text.length > TermLimits.TEXT -> "Term text is required and must be at most 50 characters."
    (written?.length ?: 0) > TermLimits.WRITTEN -> "Written as must be at most 50 characters."
    (translation?.length ?: 0) > TermLimits.TRANSLATION -> "Translate as must be at most 100 characters."
    (note?.length ?: 0) > TermLimits.NOTE -> "Note must be at most 200 characters."
    else -> null
}

/**
 * Checks run top to bottom and return the first failure. Every length is in UTF-16 units, and each
 * optional field passes when it is null.
 */
fun validateEntry(entry: Entry): String? {
    val passage = entry.text
    val start = entry.selectionStart
    val endExclusive = entry.selectionEnd

    return when {
        passage.isBlank() || passage.length > EntryLimits.PASSAGE -> "Passage is required and must be at most 50,000 characters."
        entry.keyWord.isBlank() || entry.keyWord.length > EntryLimits.TARGET -> "Select a valid exact passage substring."
        // selectionEnd is exclusive. Start must be below end, both must lie within the passage,
        // and neither may fall between a high and a low surrogate. Example: in "a😀b" (length 4),
        // the selection 1..2 ends inside the emoji and is rejected.
        start < 0 || endExclusive > passage.length || start >= endExclusive ||
            isSurrogateBoundary(passage, start) || isSurrogateBoundary(passage, endExclusive) -> {
            "Select a valid exact passage substring."
        }
        // Runs only after the bounds check above has passed, so substring cannot throw here. The
        // keyword must equal the selected slice exactly, including case.
        passage.substring(start, endExclusive) != entry.keyWord -> "Select a valid exact passage substring."
        entry.explanation.isBlank() || entry.explanation.length > EntryLimits.EXPLANATION -> "Explanation is required and must be at most 20,000 characters."
        (entry.notes?.length ?: 0) > EntryLimits.NOTES -> "Notes must be at most 20,000 characters."
        (entry.sourceReference?.length ?: 0) > EntryLimits.SOURCE_REFERENCE -> "Source reference must be text and at most 2,000 characters."
        (entry.translation?.length ?: 0) > EntryLimits.TRANSLATION -> "Translation must be text and at most 20,000 characters."
        (entry.reading?.length ?: 0) > EntryLimits.READING -> "Reading must be at most 500 characters."
        // A null title passes. A present title fails when it is blank or over the limit, because
        // the let result is compared with true.
        entry.source.title?.let { it.isBlank() || it.length > EntryLimits.SOURCE_TITLE } == true -> {
            "Source title must be text and at most 500 characters."
        }
        else -> null
    }
}

/**
 * True only when offset lies strictly inside the string between a high and a low surrogate.
 * Offsets 0 and text.length never count as splitting a pair.
 */
fun isSurrogateBoundary(text: String, offset: Int): Boolean =
    offset > 0 && offset < text.length &&
        Character.isHighSurrogate(text[offset - 1]) &&
        Character.isLowSurrogate(text[offset])

/**
 * Trims and lowercases both sides, so " Inbox " matches "inbox". Kotlin's lowercase() uses the
 * root locale, so the result does not depend on the device language.
 */
fun sameCollectionName(left: String, right: String) =
    left.trim().lowercase() == right.trim().lowercase()

/** Returns the exact string resource for an invalid user-entered collection name. */
@StringRes
fun validateCollectionName(name: String): Int? {
    val trimmed = name.trim()
    return when {
        trimmed.isEmpty() -> R.string.collection_name_empty
        // The limit counts code points of the trimmed name, unlike the entry limits, which count
        // UTF-16 units; an emoji therefore counts as one character here.
        trimmed.codePointCount(0, trimmed.length) > EntryLimits.COLLECTION_NAME ->
            R.string.collection_name_too_long
        else -> null
    }
}
