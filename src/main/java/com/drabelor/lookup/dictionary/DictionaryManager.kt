package com.drabelor.lookup.dictionary

import java.io.ByteArrayOutputStream
import java.io.InputStream

private const val DOWNLOAD_SHARE = 0.6f

/**
 * Each byte becomes two lowercase hex digits, so a negative byte such as -1 gives "ff".
 */
internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/** Reads the whole stream, failing as soon as more than [limit] bytes have arrived. */
internal fun InputStream.readAtMost(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val bytes = ByteArray(8192)
    while (true) {
        val read = read(bytes)
        if (read < 0) break
        output.write(bytes, 0, read)
        // Exactly limit bytes pass, and at most one more buffer arrives before the throw.
        if (output.size() > limit) throw IllegalStateException("More than $limit bytes")
    }
    return output.toByteArray()
}
