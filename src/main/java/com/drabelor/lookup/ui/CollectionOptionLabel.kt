package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable

/** One collection's name with its word count, or the "all collections" label for no filter. */
internal class CollectionOptionLabel(
    private val allCollections: String,
    private val names: Map<String, String>,
    private val collectionCounts: Map<String, Int>,
)  : @Composable (String?) -> String {
    /**
     * A null id is the no-filter entry; a collection missing from the counts shows 0.
     */
    @Composable
    override fun invoke(id: String?): String =
        if (id == null) allCollections else "${names[id]} (${collectionCounts[id] ?: 0})"

}
