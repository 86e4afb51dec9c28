/*
 * Renders one recent-lookup row by its list index, placing the passage inside a swipeable
 * container whose pin and remove gestures call back with that row's entry.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.drabelor.lookup.history.LookupHistoryEntry

private class RecentLookupsItem(
    private val items: List<LookupHistoryEntry>,
    private val onPin: (LookupHistoryEntry, Boolean) -> Unit,
    private val onRemove: (LookupHistoryEntry) -> Unit,
    private val collectionName: (String) -> String?,
    private val onOpen: (LookupHistoryEntry) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val entry = items[index]
        // Pinning toggles the current state: a pinned entry is sent with false, and an unpinned
        // one with true.
        SwipeableRecentPassage(
            entry = entry,
            onPin = {
                onPin(
                    /* entry = */ entry,
                    /* pinned = */ !entry.pinned
                )
            },
            onRemove = {
                onRemove(/* entry = */ entry)
            },
            modifier = Modifier.animateItem()
        ) {
            // The collection name is looked up only when the entry has a collection id, and null
            // is passed otherwise.
            RecentPassage(
                entry = entry,
                collection = entry.collectionId?.let { collectionName(it) },
                onClick = { onOpen(entry) }
            )
        }
    }
}
