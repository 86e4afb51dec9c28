/*
 * One language's download: a list of URLs with one size and SHA-256 value.
 */
package com.drabelor.lookup.dictionary

data class PackDownload(
    val language: String,
    val urls: List<String>,
    val size: Long,
    val sha256: String
)
