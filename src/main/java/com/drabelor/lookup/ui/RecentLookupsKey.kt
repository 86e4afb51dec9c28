/*
 * Gives a lazy-list item key for an index by applying the key function to that entry.
 */
package com.drabelor.lookup.ui

import com.drabelor.lookup.history.LookupHistoryEntry

private class RecentLookupsKey(
    private val key: (LookupHistoryEntry) -> Any,
    private val items: List<LookupHistoryEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
