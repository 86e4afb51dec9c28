package com.drabelor.lookup.notebook

/**
 * One browse pass's result: the [shown] words, [total], the size of the whole filtered set,
 * and [sources], the per-source tally. [hidden] counts the filtered words that are not shown.
 */
data class ArrangedWords(val shown: List<Entry>, val total: Int, val sources: List<SourceCount>) {
    /**
     * Assumes shown is drawn from the filtered set; total 40 with 25 shown gives 15.
     */
    val hidden: Int get() = total - shown.size
}
