/*
 * Holds a sense entry whose reading and pos may be null but have no defaults, so callers must
 * always pass them.
 */
package com.drabelor.lookup.account

data class ExplainSense(
    val id: String,
    val headword: String,
    val reading: String?,
    val pos: String?,
    val meaning: String,
)
