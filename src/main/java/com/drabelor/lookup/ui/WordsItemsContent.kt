/*
 * Renders the entry at a lazy-list index as a WordCard, where click behaviour depends on whether a
 * selection is in progress.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.drabelor.lookup.notebook.Entry

internal class WordsItemsContent(
    private val items: List<Entry>,
    private val collectionNames: Map<String, String>?,
    private val selection: Set<String>,
    private val onOpenEntry: ((Entry) -> Unit)?,
    private val words: WordsViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val entry = items.get(index)
        // The collection name is null when the map is null or has no key for the entry. The third
        // argument is null while nothing is selected; otherwise it says whether this entry's id is
        // selected.
        WordCard(
            entry,
            collectionNames?.get(entry.collectionId),
            if (selection.isNotEmpty()) selection.contains(entry.id) else null,
            remember(
                selection,
                onOpenEntry,
                entry,
                words
            ) { {
                // While any id is selected, a click toggles this entry. With an empty selection it
                // opens the entry, or does nothing when onOpenEntry is null.
                if (selection.isNotEmpty()) words.toggleSelected(entry.id)
                else onOpenEntry?.invoke(entry)
            } },
            remember(
                words,
                entry
            ) { { words.toggleEntrySelected(entry) } }
        )
    }
}
