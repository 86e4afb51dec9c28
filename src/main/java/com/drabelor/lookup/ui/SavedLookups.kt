package com.drabelor.lookup.ui

import com.drabelor.lookup.notebook.Entry

/** The saved notebook entries, indexed by [SavedLookupKey]. */
class SavedLookups private constructor(
    private val byKey: Map<SavedLookupKey, List<Entry>>,
) {
    /** The first saved entry under [key], or null. */
    fun entry(key: SavedLookupKey): Entry? = byKey[key]?.firstOrNull()

    companion object {
        val EMPTY = SavedLookups(emptyMap())

        /** Groups the entries by their lookup key, keeping iteration order. */
        fun fromEntries(entries: Iterable<Entry>): SavedLookups {
            // A linked map keeps groups in the order each key first appears.
            val map = linkedMapOf<SavedLookupKey, MutableList<Entry>>()
            for (entry in entries) {
                val dict = entry.dictionary
                // Entries without dictionary data get null id and sense, so they group apart from
                // dictionary-backed ones on the same range.
                val key = if (dict == null) {
                    SavedLookupKey(entry.selectionStart, entry.selectionEnd, null, null)
                } else {
                    SavedLookupKey(entry.selectionStart, entry.selectionEnd, dict.entryId, dict.senseIndex)
                }
                // Duplicates are all kept, and entry() returns the earliest.
                map.getOrPut(key) { mutableListOf() } += entry
            }
            return SavedLookups(map)
        }
    }
}
