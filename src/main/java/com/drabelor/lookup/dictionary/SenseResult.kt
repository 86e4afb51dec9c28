package com.drabelor.lookup.dictionary

/**
 * One sense of a dictionary match.
 *
 * [pack] and [reviewed] default to null.
 */
data class SenseResult(
    val senseIndex: Int,
    val glosses: List<String>,
    val glossLanguage: String,
    val partOfSpeech: List<String>,
    val misc: List<String>,
    val pack: GlossPackInfo? = null,
    val reviewed: Boolean? = null,
)
