package com.drabelor.lookup.notebook

/** Length and count limits for notebook terms and collections. */
object TermLimits {
    /**
     * Maximum lengths of term fields and collection titles.
     */
    const val TEXT = 50
    const val WRITTEN = 50
    const val TRANSLATION = 100
    const val NOTE = 200
    const val TITLE = 100
    /**
     * Maximum number of terms in one collection.
     */
    const val PER_COLLECTION = 500
}
