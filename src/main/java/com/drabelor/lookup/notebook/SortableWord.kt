package com.drabelor.lookup.notebook

import java.text.CollationKey

/** An entry together with its collation key. */
internal class SortableWord(
    val entry: Entry,
    val japanese: Boolean,
    val key: CollationKey
)
