/*
 * Orders notebook entries for each WordsSort, reusing the newest-first comparator so remaining
 * ties break by creation time and then id.
 */
@file:JvmName("WordsSortKt")

package com.drabelor.lookup.notebook

import java.text.Collator
import java.util.Locale

private val newestFirst = compareByDescending<Entry> { it.createdAt }.thenByDescending { it.id }

private val JAPANESE_SCRIPTS = setOf(
    Character.UnicodeScript.HIRAGANA,
    Character.UnicodeScript.KATAKANA,
    Character.UnicodeScript.HAN,
)

fun sortEntries(
    entries: List<Entry>,
    sort: WordsSort,
    collator: Collator = Collator.getInstance(Locale.JAPANESE),
): List<Entry> = when (sort) {
    WordsSort.Newest -> entries.sortedWith(newestFirst)
    WordsSort.Oldest -> entries.sortedWith(newestFirst.reversed())
    WordsSort.Updated -> entries.sortedWith(
        compareByDescending<Entry> { it.updatedAt }.then(newestFirst),
    )
    WordsSort.Word -> {
        // Collation keys are computed once per entry rather than on every comparison.
        val items = entries.map { entry ->
            SortableWord(
                entry = entry,
                japanese = startsInJapanese(entry.label),
                key = collator.getCollationKey(entry.label),
            )
        }
        // Labels not starting in a Japanese script sort before Japanese ones because false
        // compares below true, then by collation key, then newest first.
        items.sortedWith { a, b ->
            val byScript = a.japanese.compareTo(b.japanese)
            when {
                byScript != 0 -> byScript
                else -> {
                    val byKey = a.key.compareTo(b.key)
                    if (byKey != 0) byKey else newestFirst.compare(a.entry, b.entry)
                }
            }
        }.map { it.entry }
    }
}

private fun startsInJapanese(label: String): Boolean {
    val trimmed = label.trimStart()
    // A blank or whitespace-only label counts as non-Japanese, so it lands in the first group.
    if (trimmed.isEmpty()) return false
    return Character.UnicodeScript.of(trimmed.codePointAt(0)) in JAPANESE_SCRIPTS
}
