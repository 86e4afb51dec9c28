/*
 * A start-to-end span, its surface text and the entries found for it.
 */
package com.drabelor.lookup.dictionary

data class ScanResult(
    val start: Int,
    val end: Int,
    val surface: String,
    val entries: List<EntryResult>
)
