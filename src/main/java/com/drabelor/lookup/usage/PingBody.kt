package com.drabelor.lookup.usage

/**
 * A serialized ping body plus the activity dates that actually made it in.
 */
internal class PingBody(
    val json: String,
    val dates: List<String>,
)
