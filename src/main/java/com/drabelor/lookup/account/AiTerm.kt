/*
 * Holds a term's text, with optional written form, translation and note that default to null.
 */
package com.drabelor.lookup.account

data class AiTerm(
    val text: String,
    val written: String? = null,
    val translation: String? = null,
    val note: String? = null,
)
