package com.drabelor.lookup.sync

/**
 * The rows one notebook holds deleted and another holds live.
 */
data class DeletedRows(
    val collections: List<String>,
    val entries: List<String>,
    val terms: List<String> = emptyList(),
    val details: List<String> = emptyList(),
)
