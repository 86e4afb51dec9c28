/*
 * Holds the fields of one feedback vote as Compose state, so each write triggers recomposition of
 * the screens that read them. reset returns every field but subject to its initial value, so the
 * same subject can be voted on again.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The state of a feedback vote.
 */
class VotingState {
    var verdict: FeedbackVerdict? by mutableStateOf(null)

    var detailed by mutableStateOf(false)

    var sending by mutableStateOf(false)

    var error: String? by mutableStateOf<String?>(null)

    var subject: String? by mutableStateOf<String?>(null)

    /** Clears everything but the subject. */
    fun reset() {
        verdict = null
        detailed = false
        sending = false
        error = null
    }
}
