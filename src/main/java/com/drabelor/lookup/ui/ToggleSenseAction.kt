/*
 * Callback that passes this entry and the given sense to the session's toggle.
 */
package com.drabelor.lookup.ui

import com.drabelor.lookup.dictionary.EntryResult
import com.drabelor.lookup.dictionary.SenseResult

// Toggles only this sense of the result.
class ToggleSenseAction(
    private val session: LookupSession,
    private val result: EntryResult,
) : (SenseResult) -> Unit {
    override fun invoke(sense: SenseResult) {
        session.toggle(result, sense)
    }
}
