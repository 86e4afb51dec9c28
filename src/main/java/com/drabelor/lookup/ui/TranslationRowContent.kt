/*
 * Builds the tap-translate row with a toggle, remembered per session, that flips the session's
 * translation and marks the passage as folding; PassageBlock clears folding and retakes the
 * tallest height once the translation stops moving.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The tap-translate row. */
@Composable
internal fun TranslationRowContent(
    session: LookupSession,
    mirrored: Boolean,
    tallest: MutableState<Dp>,
    folding: MutableState<Boolean>,
) {
    // Toggling the translation resets the tallest height and starts folding.
    val toggle = remember(session) {
        {
            session.toggleTranslation()
            // Zeroed here so that PassageBlock sets the tallest height afresh from the measured
            // height, once the translation settles.
            tallest.value = 0.dp
            folding.value = true
        }
    }
    TranslationRow(session, toggle, mirrored, true)
}
