/*
 * Reads the whole file at path into memory; File.readBytes throws when the file cannot be read.
 */
package com.drabelor.lookup.ui

import java.io.File

internal fun readAnswer(path: String): ByteArray = File(path).readBytes()
