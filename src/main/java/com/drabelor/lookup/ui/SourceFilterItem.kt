/*
 * Builds the source chip's options from the counted sources plus the current selection. A pick is
 * reported as a copy of filters with only source replaced.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.SourceCount
import com.drabelor.lookup.notebook.WordsFilters

/** The "Source …" chip: any source, no source, or one named source. */
internal class SourceFilterItem(
    private val filters: WordsFilters,
    private val sources: List<SourceCount>,
    private val onFilters: (WordsFilters) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A selected source missing from the counted sources stays listed,
        // so the chip can still show it as the current option.
        val selected = filters.source
        // The order is null (any), the no-source marker, a stale selection if there is one, then
        // the counted sources; e.g. selected x with sources [a, b] gives [null, marker, x, a, b].
        val options =
            buildList {
                add(null)
                add(" no-source")
                val named = sources.map { it.source }
                // Null and the marker are already listed, so only a real name that isn't among the
                // counted sources is added.
                if (selected != null && selected != " no-source" && selected !in named) {
                    add(selected)
                }
                addAll(named)
            }
        val anySource = stringResource(R.string.words_filter_source_any)
        val noSource = stringResource(R.string.words_filter_source_none)
        val sourceLabel = SourceLabel(anySource, noSource, sources.associate { it.source to it.count })
        MenuChip(
            label =
                when (selected) {
                    // The closed chip shows a source name without the count suffix that the menu
                    // options get.
                    null -> stringResource(R.string.words_filter_source)
                    " no-source" -> noSource
                    else -> selected
                },
            selected = selected != null,
            options = options,
            current = selected,
            optionLabel = { sourceLabel(it) },
            onChange = { onFilters(filters.copy(source = it)) },
        )
    }
}
