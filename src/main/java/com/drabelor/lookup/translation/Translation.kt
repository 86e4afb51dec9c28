package com.drabelor.lookup.translation

/** Longest Japanese passage sent to a translation engine in one call. */
const val TRANSLATION_MAX_TEXT_LENGTH = 2_000
