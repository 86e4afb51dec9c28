package com.drabelor.lookup.translation

/** A page's lines as context: those before the one looked up, and all of them, in reading order. */
data class PageLines(val before: List<String>, val all: List<String>)
