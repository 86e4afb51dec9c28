/*
 * Shows the sort order as a chip in a lazy list, offering every WordsSort entry and naming each
 * through SortLabel.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.drabelor.lookup.notebook.WordsSort

internal class SortItem(
    private val sortValue: String,
    private val sort: WordsSort,
    private val onSort: (WordsSort) -> Unit,
    private val sortLabel: String,
)  : @Composable ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Never marked as selected. For accessibility, the description pairs sortLabel with the
        // shown sortValue.
        MenuChip(
            sortValue,
            false, WordsSort.entries,
            sort,
            { SortLabel(it) },
            onSort,
            Modifier.semantics { contentDescription = "$sortLabel: $sortValue" },
        )
    }

}
