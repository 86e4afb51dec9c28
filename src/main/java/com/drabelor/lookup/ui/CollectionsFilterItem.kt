/*
 * Shows the collection filter as a chip in a lazy list. Each collection id is mapped to its name,
 * and the chip's options are null, meaning all collections, followed by every collection id.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.Collection

/** The collections to filter by, with how many words each collection holds. */
internal class CollectionsFilterItem(
    private val collections: List<Collection>,
    private val collectionId: String?,
    private val onCollection: (String?) -> Unit,
    private val collectionCounts: Map<String, Int>,
)  : @Composable() ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(item: LazyItemScope) {
        val names = collections.associate { it.id to collectionName(it) }
        val allCollections = stringResource(R.string.words_all_collections)
        // Falls back to the filter prompt when no collection is chosen or its id is not in names.
        // The flag is true only while a collection is chosen.
        MenuChip(
            collectionId?.let { names[it] }
                ?: stringResource(R.string.words_filter_collection),
            collectionId != null,
            listOf(null) + collections.map { it.id },
            collectionId,
            { CollectionOptionLabel(allCollections, names, collectionCounts)(it) },
            onCollection,
        )
    }

}
