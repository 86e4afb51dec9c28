/*
 * Shows the added-filter chip from the current WordsFilters snapshot. A pick is reported to
 * onFilters as a copy of filters with only the added field replaced, so the held filters object is
 * not changed here.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.AddedFilter
import com.drabelor.lookup.notebook.WordsFilters

/**
 * The "Added …" filter chip.
 */
internal class AddedFilterItem(
    private val filters: WordsFilters,
    private val onFilters: (WordsFilters) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // With AddedFilter.Any the chip shows the generic label and is unselected; any other value
        // shows its own name and marks the chip selected.
        MenuChip(
            label = stringResource(
                if (filters.added == AddedFilter.Any) R.string.words_filter_added
                else addedName(filters.added),
            ),
            selected = filters.added != AddedFilter.Any,
            options = AddedFilter.entries,
            current = filters.added,
            optionLabel = { stringResource(addedName(it)) },
            onChange = {
                onFilters(filters.copy(added = it))
            },
        )
    }
}
