package com.drabelor.lookup.ui

import androidx.compose.runtime.DisposableEffectResult
import com.drabelor.lookup.NotebookApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The `onDispose` payload for the screen's pending-import effect: when the
 * screen goes away with a pending import that is not being merged, it is
 * handed to a background job on the application scope.
 */
class PendingImportDisposable(
    private val pending: PendingImport?,
    private val app: NotebookApplication,
) : DisposableEffectResult {
    override fun dispose() {
        // A null import, or one already merging, is left alone. Otherwise settleImport runs on IO
        // in the application scope, which outlives this composition.
        pending?.takeIf { !it.merging }?.let { landing ->
            app.scope.launch(Dispatchers.IO) { settleImport(landing) }
        }
    }
}
