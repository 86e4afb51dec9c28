package com.drabelor.lookup.history

import java.io.IOException

/**
 * Where the lookup history lives between runs: a single JSON document.
 */
interface LookupHistoryFile {
    /** The stored JSON document, or null when nothing has been persisted yet. */
    @Throws(IOException::class)
    fun read(): String?

    /** Replaces the stored document; null clears it. */
    @Throws(IOException::class)
    fun write(json: String?)
}
