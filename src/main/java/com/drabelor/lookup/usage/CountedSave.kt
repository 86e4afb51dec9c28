/*
 * Data record of a counted save: its date, a context-length string and a to-collection flag.
 */
package com.drabelor.lookup.usage

data class CountedSave(val date: String, val contextLength: String, val toCollection: Boolean)
