/*
 * Bundles a Collection with two integer counts and first and last saved timestamp strings.
 */
package com.drabelor.lookup.notebook

data class CollectionStats(
    val collection: Collection,
    val total: Int,
    val month: Int,
    val firstSavedAt: String,
    val lastSavedAt: String,
)
