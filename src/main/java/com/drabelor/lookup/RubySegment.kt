package com.drabelor.lookup

/** One piece of a rendered headword: [text], plus the [reading] to set over
 * it when it has one, or null when there is no separate reading. */
data class RubySegment(val text: String, val reading: String?)
