/*
 * Composable function object that renders one entry as a ResultCard. It builds the sense
 * predicates and actions from the session and remembers them per session and result. The state
 * must be ScanState.Found, or the cast throws.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.drabelor.lookup.dictionary.EntryResult

internal class ResultCardContent(
    private val result: EntryResult,
    private val state: ScanState,
    private val session: LookupSession,
    private val updating: Boolean,
    private val onOpenWord: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ResultCard(
            result = result,
            surface = (state as ScanState.Found).result.surface,
            language = session.language,
            times = if (updating) {
                // While updating, the card shows zero instead of the stored count.
                0
            } else {
                // Counts are keyed by trimmed, lowercased headword, so " Run " looks up "run". A
                // missing key gives 0.
                session.counts[result.headword.trim().lowercase()] ?: 0
            },
            saved = remember(session, result) { SenseSavedPredicate(session, result) },
            picked = remember(session, result) { SensePickedPredicate(session, result) },
            onToggleSense = remember(session, result) { ToggleSenseAction(session, result) },
            onOpen = remember(onOpenWord, result) { OpenWordAction(onOpenWord, result) },
            updating = updating,
        )
    }
}
