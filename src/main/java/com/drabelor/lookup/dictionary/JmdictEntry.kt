package com.drabelor.lookup.dictionary

/**
 * The dictionary-neutral shape of one JMdict entry.
 *
 * [id] groups the headwords, readings and senses of one word.
 */
data class JmdictEntry(
    val id: String,
    val headwords: List<JmdictHeadword>,
    val readings: List<JmdictReading>,
    val senses: List<JmdictSense>,
)
