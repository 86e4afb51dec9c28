package com.drabelor.lookup.notebook

/** The source an entry came from. */
data class EntrySource(val kind: String, val title: String? = null, val url: String? = null)
