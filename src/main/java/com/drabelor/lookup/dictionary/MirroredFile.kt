/*
 * Describes one remote file by URL, byte size and SHA-256 digest.
 */
package com.drabelor.lookup.dictionary

data class MirroredFile(val url: String, val size: Long, val sha256: String)
