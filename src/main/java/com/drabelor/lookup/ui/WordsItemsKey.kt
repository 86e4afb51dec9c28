/*
 * Maps a list index to the key computed for the item there.
 */
package com.drabelor.lookup.ui

internal class WordsItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
