package com.drabelor.lookup.notebook

import java.text.CollationKey

/** An entry together with its collation key. */
private class SortableWord(
    val entry: Entry,
    val japanese: Boolean,
    val key: CollationKey
)
