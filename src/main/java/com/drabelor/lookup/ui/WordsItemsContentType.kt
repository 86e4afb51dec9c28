/*
 * Maps a list index to the content type of the item at that index.
 */
package com.drabelor.lookup.ui

internal class WordsItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
