/*
 * Pairs a title string with a list of Term values as one immutable value.
 */
package com.drabelor.lookup.notebook

data class CollectionVocabulary(
    val title: String,
    val terms: List<Term>,
)
