package com.drabelor.lookup.ui

import com.drabelor.lookup.app
import com.drabelor.lookup.notebook.collectionVocabulary
import com.drabelor.lookup.translation.TranslationTerms
import com.drabelor.lookup.translation.recentTerms

// Kind of the current collection and its recent terms, either null when missing.
internal fun LookupActivity.readPageData(): Pair<String?, TranslationTerms?> {
    // The id is read once, so kind and terms always describe the same collection even if the
    // setting changes meanwhile.
    val collectionId = app.settings.currentCollectionId.value
    val kind = app.notebook.collection(collectionId)?.kind
    val terms = app.notebook.collectionVocabulary(collectionId)?.recentTerms()
    return kind to terms
}
