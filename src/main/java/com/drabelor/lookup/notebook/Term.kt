package com.drabelor.lookup.notebook

/** A saved term belonging to one collection. */
data class Term(
    val id: String,
    val collectionId: String,
    val text: String,
    val written: String? = null,
    val translation: String? = null,
    val note: String? = null,
    val createdAt: String,
    val updatedAt: String,
)
