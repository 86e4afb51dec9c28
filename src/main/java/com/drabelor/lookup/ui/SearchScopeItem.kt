/*
 * Shows the search scope as a chip in a lazy list, offering every WordsSearchScope entry and
 * naming each through SearchScopeLabel.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.drabelor.lookup.notebook.WordsSearchScope

internal class SearchScopeItem(
    private val searchScopeValue: String,
    private val searchScope: WordsSearchScope,
    private val onSearchScope: (WordsSearchScope) -> Unit,
    private val searchScopeLabel: String,
)  : @Composable() ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The selected flag stays false. The content description reads the label, a colon, then
        // the shown value, so screen readers hear both.
        MenuChip(
            searchScopeValue,
            false,
            WordsSearchScope.entries,
            searchScope,
            { SearchScopeLabel(it) },
            onSearchScope,
            Modifier.semantics { contentDescription = "$searchScopeLabel: $searchScopeValue" },
        )
    }

}
