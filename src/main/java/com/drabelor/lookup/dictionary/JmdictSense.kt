/*
 * Holds one sense: glosses grouped by language, tag lists, and headword or reading restrictions.
 */
package com.drabelor.lookup.dictionary

data class JmdictSense(
    val index: Int,
    val glossesByLanguage: Map<String, List<String>>,
    val pos: List<String>,
    val fields: List<String>,
    val misc: List<String>,
    val headwordRestrictions: List<String>,
    val readingRestrictions: List<String>
)
