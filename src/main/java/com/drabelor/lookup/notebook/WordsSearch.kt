/*
 * Filters notebook entries to those where the trimmed search text appears, ignoring case, in the
 * headword fields or, for FullText, in every text field; a blank search returns the list
 * unchanged.
 */
package com.drabelor.lookup.notebook

fun searchEntries(
    entries: List<Entry>,
    search: String,
    scope: WordsSearchScope,
): List<Entry> {
    val needle = search.trim()
    if (needle.isEmpty()) return entries
    return entries.filter { entry ->
        val haystack = when (scope) {
            WordsSearchScope.Headword -> listOf(entry.keyWord, entry.dictionaryHeadword, entry.reading)
            WordsSearchScope.FullText -> listOf(
                entry.keyWord,
                entry.dictionaryHeadword,
                entry.reading,
                entry.text,
                entry.explanation,
                entry.notes,
                entry.translation,
                entry.sourceReference,
            )
        }
        // Null fields never match, so only entries with a matching non-null field are kept.
        haystack.any { field -> field != null && field.contains(needle, ignoreCase = true) }
    }
}
