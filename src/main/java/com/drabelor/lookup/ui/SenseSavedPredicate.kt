/*
 * Predicate that reports whether this entry's given sense is saved, by asking the session's
 * isSaved.
 */
package com.drabelor.lookup.ui

import com.drabelor.lookup.dictionary.EntryResult
import com.drabelor.lookup.dictionary.SenseResult

class SenseSavedPredicate(
    private val session: LookupSession,
    private val result: EntryResult,
) : (SenseResult) -> Boolean {
    override fun invoke(sense: SenseResult): Boolean = session.isSaved(result, sense)
}
