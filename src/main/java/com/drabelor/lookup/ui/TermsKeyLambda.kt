package com.drabelor.lookup.ui

import com.drabelor.lookup.notebook.Term

/** The terms list's key mapping with [key] and [items] captured. */
private class TermsKeyLambda(
    private val key: (Int, Term) -> Any,
    private val items: List<Term>,
) : (Int) -> Any {
    /**
     * An index outside items throws. key gets both the index and that term.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
