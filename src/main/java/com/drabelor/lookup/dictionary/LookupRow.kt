/*
 * Flat row tying a lookup term to an entry, variant, reading and priority.
 */
package com.drabelor.lookup.dictionary

data class LookupRow(
    val term: String,
    val entryId: String,
    val variantType: String,
    val variant: String,
    val reading: String,
    val priority: Int
)
