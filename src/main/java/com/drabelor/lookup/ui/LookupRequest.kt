package com.drabelor.lookup.ui

/**
 * A passage to look up, with an optional span from [start] to [end] inside it.
 */
data class LookupRequest(val passage: String, val start: Int?, val end: Int? = null)
