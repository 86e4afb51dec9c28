/*
 * Immutable record pairing a collection id with a title and an update-time string.
 */
package com.drabelor.lookup.notebook

data class CollectionDetails(
    val id: String,
    val title: String,
    val updatedAt: String,
)
