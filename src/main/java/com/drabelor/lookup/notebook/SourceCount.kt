/*
 * Pairs a source string with a count, compared and copied by value.
 */
package com.drabelor.lookup.notebook

data class SourceCount(val source: String, val count: Int)
