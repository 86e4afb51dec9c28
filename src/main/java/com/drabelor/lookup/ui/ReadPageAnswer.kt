package com.drabelor.lookup.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the page's bytes on the IO dispatcher. */
class ReadPageAnswer(private val path: String) {
    /**
     * Page reading is file access, so it runs off the caller's dispatcher.
     */
    suspend operator fun invoke(): ByteArray = withContext(Dispatchers.IO) { readAnswer(path) }
}
