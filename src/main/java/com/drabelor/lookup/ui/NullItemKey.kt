/*
 * Key function that returns null for every item.
 */
package com.drabelor.lookup.ui

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
