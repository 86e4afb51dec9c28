/*
 * Nullable JSON text storage for counters; both read and write may throw IOException.
 */
package com.drabelor.lookup.usage

import java.io.IOException

interface UsageCountersFile {
    @Throws(IOException::class)
    fun read(): String?

    @Throws(IOException::class)
    fun write(json: String?)
}
