/*
 * Wraps an open callback as a no-argument action that passes the collection's id.
 */
package com.drabelor.lookup.ui

import com.drabelor.lookup.notebook.Collection

class CollectionOpenAction(private val onOpen: (String) -> Unit, private val collection: Collection) : () -> Unit {
    override fun invoke() {
        onOpen(collection.id)
    }
}
