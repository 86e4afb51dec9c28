/*
 * Shows the details-filter chip. Its label and selected state come from filters.details, and every
 * DetailFilter entry is offered. A pick is sent as a copy of filters with only details changed.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.DetailFilter
import com.drabelor.lookup.notebook.WordsFilters

/** The "Details …" filter chip. */
internal class DetailFilterItem(
    private val filters: WordsFilters,
    private val onFilters: (WordsFilters) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Options are labelled through DetailLabel, which resolves the same detailName resource
        // the chip label uses.
        MenuChip(
            label = stringResource(
                if (filters.details == DetailFilter.Any) R.string.words_filter_details
                else detailName(filters.details),
            ),
            selected = filters.details != DetailFilter.Any,
            options = DetailFilter.entries,
            current = filters.details,
            optionLabel = { DetailLabel.label(it) },
            onChange = { onFilters(filters.copy(details = it)) },
        )
    }
}
