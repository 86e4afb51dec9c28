/*
 * Exports the notebook to the given Uri while a shared text state shows an exporting message, then
 * the exported count or a failure text.
 */
package com.drabelor.lookup.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import kotlinx.coroutines.CancellationException

internal suspend fun exportBackup(
    context: Context,
    state: MutableState<String?>,
    app: NotebookApplication,
    uri: Uri,
) {
    state.value = context.getString(R.string.settings_backup_exporting)
    // Only a success records the backup feature use; cancellation is rethrown, which leaves the
    // exporting text in place.
    val message = runCatching { exportNotebook(app, uri) }.fold(
        onSuccess = { count ->
            app.usage.counters.feature("backup")
            context.resources.getQuantityString(R.plurals.settings_backup_exported, count, count)
        },
        onFailure = {
            if (it is CancellationException) throw it
            context.getString(R.string.settings_backup_failed, it.message ?: "")
        },
    )
    state.value = message
}
