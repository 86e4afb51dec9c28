package com.drabelor.lookup.notebook

import org.json.JSONObject

/**
 * A notebook's contract rows: collections, raw entry row objects,
 * collection aliases (from-id to to-id), terms and collection details.
 */
data class NotebookRows(
    val collections: List<JSONObject>,
    val entries: List<JSONObject>,
    val aliases: Map<String, String>,
    val terms: List<JSONObject> = emptyList(),
    val details: List<JSONObject> = emptyList(),
)
