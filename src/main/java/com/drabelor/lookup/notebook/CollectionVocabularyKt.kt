/*
 * Extension on NotebookDatabase that builds a CollectionVocabulary from collectionTitle and
 * listTerms for one id; a null id returns null without either call.
 */
@file:JvmName("CollectionVocabularyKt")

package com.drabelor.lookup.notebook

fun NotebookDatabase.collectionVocabulary(collectionId: String?): CollectionVocabulary? =
    collectionId?.let { CollectionVocabulary(collectionTitle(it), listTerms(it)) }
