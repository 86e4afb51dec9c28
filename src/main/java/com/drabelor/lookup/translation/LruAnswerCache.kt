package com.drabelor.lookup.translation

import java.util.LinkedHashMap

/** A small in-memory LRU of up to five answers. */
internal class LruAnswerCache : LinkedHashMap<String, PageAnswer>(5, 0.75f, true) {
    /**
     * In access order, reads also refresh an entry, so a sixth insert evicts the least recently
     * used answer.
     */
    override fun removeEldestEntry(eldest: Map.Entry<String, PageAnswer>): Boolean = size > 5
}
