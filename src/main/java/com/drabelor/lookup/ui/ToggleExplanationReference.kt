/*
 * Callback that toggles the session's explanation on each call.
 */
package com.drabelor.lookup.ui

class ToggleExplanationReference(private val session: LookupSession) : () -> Unit {
    override fun invoke() {
        session.toggleExplanation()
    }
}
