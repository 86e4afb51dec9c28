/*
 * Composable function object that reads the session's explanation, pick and saved/attach flags and
 * passes them to ExplanationView, along with save and sign-in callbacks.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ExplanationItemContent(
    private val session: LookupSession,
    private val word: String,
    private val card: Boolean,
    private val onOpenNotebook: (MainTab, SettingsSection) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val explanation = session.explanation
        val pick = session.pick
        val explanationSaved = session.explanationSaved
        val explanationAttaches = session.explanationAttaches
        // In card mode onSave is null; otherwise a toggle bound to the session is remembered per
        // session, so the same instance survives recompositions.
        val onToggleExplanation = if (card) {
            null
        } else {
            remember(session) { ToggleExplanationReference(session) }
        }
        // Sign-in opens the Settings tab at its Sync section, and this lambda is rebuilt only when
        // onOpenNotebook changes.
        val onOpenSettings =
            remember(onOpenNotebook) { { onOpenNotebook(MainTab.Settings, SettingsSection.Sync) } }
        ExplanationView(
            state = explanation,
            word = word,
            pick = pick,
            saved = explanationSaved,
            attaches = explanationAttaches,
            onSave = onToggleExplanation,
            onSignIn = onOpenSettings,
            modifier = Modifier.padding(end = 8.dp),
            ui = rememberExplanationFeedback(session),
        )
    }
}
