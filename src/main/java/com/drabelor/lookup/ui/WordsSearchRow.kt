/*
 * Lays out the buttons beside the search field in a vertically centred row. Both buttons call back
 * into WordsViewModel: clearing sends an empty search string, and the toggle passes its new
 * checked state to updateOptionsShown. The toggle's icon and description reflect the lock and
 * collection-filter state.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

import com.drabelor.lookup.notebook.ArrangedWords
import com.drabelor.lookup.notebook.Collection
import com.drabelor.lookup.notebook.WordsFilters

/**
 * Clear-search button and options toggle shown beside the search field.
 */
@Composable
internal fun WordsSearchRow(
    search: String,
    model: WordsViewModel,
    collectionList: List<Collection>,
    arrangedWords: ArrangedWords?,
    optionsShown: Boolean,
    collectionFilter: String,
    collectionLocked: Boolean,
    filters: WordsFilters,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {

        if(search.isNotEmpty()) {
            // The click lambda is remembered per model, so recomposing with the same model keeps
            // the same onClick instance.
            androidx.compose.material3.IconButton(onClick = remember(model) { { model.updateSearch("") } }) {
                androidx.compose.material3.Icon(Icons.Filled.Close, contentDescription = "Clear")
            }
        }

        // The toggle is hidden only when there is at most one collection, the arranged words are
        // null or total zero, and the search is blank. For example, one collection, a total of 0
        // and a search of two spaces hides the toggle, while the clear button still shows.
        if (collectionList.size > 1 || (arrangedWords != null && arrangedWords.total > 0) || search.isNotBlank()) {
            androidx.compose.material3.IconToggleButton(
            checked = optionsShown,
            onCheckedChange = remember(model) { model::updateOptionsShown }
        ) {
            // The star badge appears only while a filter is on.
            androidx.compose.material3.BadgedBox(
                badge = {
                    if (filters.isActive) androidx.compose.material3.Badge {
                        androidx.compose.material3.Icon(
                            Icons.Filled.Star,
                            contentDescription = "Filtered",
                            tint = androidx.compose.material3.LocalContentColor.current
                        )
                    }
                }
            ) {
                // The lock icon replaces the dropdown arrow while the collection is locked. The
                // description says "filtered" only when collectionFilter is non-empty, independent
                // of filters.isActive.
                androidx.compose.material3.Icon(
                    if (collectionLocked) Icons.Filled.Lock else Icons.Filled.ArrowDropDown,
                    contentDescription = if (collectionFilter.isNotEmpty()) "Options: filtered" else "Options"
                )
            }
            }
        }
    }
}
