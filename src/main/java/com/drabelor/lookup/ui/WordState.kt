/*
 * Holds Compose snapshot state for the word panel, so readers recompose on change: the
 * explanation's status, a request counter, voting state and an optional pair of entry drafts.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.drabelor.lookup.notebook.EntryDraft

class WordState {
    /**
     * Starts at None until another WordExplanation is assigned.
     */
    var explanation by mutableStateOf<WordExplanation>(WordExplanation.None)
    var explainRequests by mutableIntStateOf(0)

    val explanationVoting = VotingState()

    var applied by mutableStateOf<Pair<EntryDraft, EntryDraft>?>(null)
}
