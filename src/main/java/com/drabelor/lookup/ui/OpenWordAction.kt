/*
 * Callback that opens this result's headword, with surrounding whitespace trimmed, through
 * onOpenWord.
 */
package com.drabelor.lookup.ui

import com.drabelor.lookup.dictionary.EntryResult

class OpenWordAction(
    private val onOpenWord: (String) -> Unit,
    private val result: EntryResult,
) : () -> Unit {
    override fun invoke() {
        onOpenWord(result.headword.trim())
    }
}
