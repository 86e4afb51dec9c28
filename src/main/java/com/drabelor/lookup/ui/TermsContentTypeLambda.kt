package com.drabelor.lookup.ui

import com.drabelor.lookup.notebook.Term

/** The terms list's content-type mapping with [items] captured; every item has no content type. */
private class TermsContentTypeLambda(private val items: List<Term>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item keeps out-of-range indexes failing, although null is always returned.
        items[index]
        return null
    }
}
