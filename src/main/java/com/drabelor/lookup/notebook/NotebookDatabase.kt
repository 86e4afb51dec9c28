package com.drabelor.lookup.notebook

import android.database.Cursor

/**
 * An empty string is read as null, the same as SQL NULL.
 */
private fun Cursor.optString(index: Int): String? =
    if (isNull(index)) null else getString(index).takeIf { it.isNotEmpty() }

/**
 * Reads rows after the current position; count only sizes the list, clamped at zero.
 */
private fun <T> Cursor.map(transform: Cursor.() -> T): List<T> =
    buildList(count.coerceAtLeast(0)) { while (moveToNext()) add(transform()) }
