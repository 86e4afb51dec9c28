package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.drabelor.lookup.NotebookApplication

/**
 * [session]'s translation of [shown]'s passage, with feedback from [rememberTranslationFeedback].
 * Its settings link opens the Sync section when the "notebook-ai" engine is in use, otherwise
 * the Translation section.
 */
@Composable
fun LookupTranslationText(
    session: LookupSession,
    app: NotebookApplication,
    onOpenNotebook: (MainTab, SettingsSection?) -> Unit,
    shown: LookupRequest,
    moving: Boolean,
) {
    val translation = session.translation;
    val passage = shown.passage
    val ui = rememberTranslationFeedback(session)
    // Keyed on app and onOpenNotebook, so the handler is rebuilt only when either changes; the
    // engine id is read on each click, not during composition.
    val onOpen =
        remember(app, onOpenNotebook) {
            {
                val section =
                    if (app.translationEngineId() == "notebook-ai") {
                        SettingsSection.Sync
                    } else {
                        SettingsSection.Translation
                    }
                onOpenNotebook(MainTab.Settings, section)
                Unit
            }
        }
    TranslationText(translation, passage, onOpen, moving, false, ui)
}
