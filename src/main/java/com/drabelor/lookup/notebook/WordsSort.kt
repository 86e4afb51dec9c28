/*
 * Maps stored sort keys to sort orders; a null or unrecognised key yields Newest.
 */
package com.drabelor.lookup.notebook

enum class WordsSort(val key: String) {
    Newest("newest"),
    Oldest("oldest"),
    Updated("updated"),
    Word("word");

    companion object {
        fun fromKey(key: String?): WordsSort =
            entries.firstOrNull { it.key == key } ?: Newest
    }
}
