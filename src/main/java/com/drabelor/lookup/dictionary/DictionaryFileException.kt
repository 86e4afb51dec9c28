/*
 * Signals a rejected dictionary file; reason carries a string resource id naming the cause.
 */
package com.drabelor.lookup.dictionary

internal class DictionaryFileException(val reason: Int) : IllegalArgumentException()
