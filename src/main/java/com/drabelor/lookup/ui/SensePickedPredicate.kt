/*
 * Predicate that is true only when the session has a pick whose entry equals this result and whose
 * sense equals the given sense.
 */
package com.drabelor.lookup.ui

import com.drabelor.lookup.dictionary.EntryResult
import com.drabelor.lookup.dictionary.SenseResult

class SensePickedPredicate(
    private val session: LookupSession,
    private val result: EntryResult,
) : (SenseResult) -> Boolean {
    override fun invoke(sense: SenseResult): Boolean {
        val pick = session.pick
        return pick != null && pick.entry == result && pick.sense == sense
    }
}
