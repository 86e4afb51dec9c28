/*
 * Maps stored keys to search scopes; a null or unknown key falls back to Headword.
 */
package com.drabelor.lookup.notebook

enum class WordsSearchScope(val key: String) {
    Headword("headword"),
    FullText("full_text");

    companion object {
        fun fromKey(key: String?): WordsSearchScope =
            entries.firstOrNull { it.key == key } ?: Headword
    }
}
