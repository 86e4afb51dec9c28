/*
 * Wraps the own-engine panel for an application and engine string as a composable content value.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable
import com.drabelor.lookup.NotebookApplication

fun interface OwnEngineContent {
    @Composable
    operator fun invoke()
}

internal fun ownEngineContent(app: NotebookApplication, engine: String) = OwnEngineContent {
    OwnEnginePanel(app, engine)
}
