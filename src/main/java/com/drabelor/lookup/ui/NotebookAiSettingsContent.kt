/*
 * Wraps the notebook AI settings panel for a given application as a composable content value.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable
import com.drabelor.lookup.NotebookApplication

fun interface NotebookAiSettingsContent {
    @Composable
    operator fun invoke()
}

internal fun notebookAiSettingsContent(app: NotebookApplication) = NotebookAiSettingsContent {
    NotebookAiSettingsPanel(app)
}
