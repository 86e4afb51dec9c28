package com.drabelor.lookup.ui

import com.drabelor.lookup.history.LookupHistoryEntry

/** Content-type selector: maps an index to the content type of the item at that position. */
private class RecentLookupsContentType(
    private val contentType: (LookupHistoryEntry) -> Any?,
    private val items: List<LookupHistoryEntry>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
