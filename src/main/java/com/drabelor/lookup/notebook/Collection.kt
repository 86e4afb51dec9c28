/*
 * Immutable record of a collection's id, name, timestamp strings and an optional kind that
 * defaults to null.
 */
package com.drabelor.lookup.notebook

data class Collection(
    val id: String,
    val name: String,
    val createdAt: String,
    val updatedAt: String,
    val kind: String? = null,
)
