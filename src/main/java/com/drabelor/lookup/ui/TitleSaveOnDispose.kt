/*
 * Serves as a disposable effect's cleanup. When Compose disposes the effect, it calls saveTitle
 * with the app, the shared load flag, the saved-title and title states, the snackbar host, the
 * context and the collection.
 */
package com.drabelor.lookup.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.notebook.Collection

/**
 * The title-save disposal: when the effect is disposed, the latest title
 * read from [latestTitle] is saved. See [dispose].
 */
private class TitleSaveOnDispose(
    private val latestTitle: State<String>,
    private val app: NotebookApplication,
    private val titleLoaded: MutableState<Boolean>,
    private val savedTitle: MutableState<String>,
    private val snackbar: SnackbarHostState,
    private val context: Context,
    private val collection: Collection,
    private val title: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // latestTitle is read here, at disposal, not when the object is built, so edits made while
        // the effect was active are included.
        saveTitle(
            app,
            titleLoaded,
            savedTitle,
            snackbar,
            context,
            collection,
            title,
            latestTitle.value,
            false,
        )
    }
}
