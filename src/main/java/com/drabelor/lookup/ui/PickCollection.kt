/*
 * Passes only the collection's id on to session.pickCollection.
 */
package com.drabelor.lookup.ui

import com.drabelor.lookup.notebook.Collection

internal fun pickCollectionFor(session: LookupSession, collection: Collection) {
  session.pickCollection(collection.id)
}
