package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importBackup(
    context: Context,
    state: MutableState<String?>,
    app: NotebookApplication,
    pending: PendingImport,
) {
    // Any exception from the IO work other than cancellation becomes the failure text; a null message shows as empty.
    val message = runCatching { withContext(Dispatchers.IO) { importBackupOnIo(app, pending) } }
        .fold(
            onSuccess = { context.getString(R.string.settings_backup_imported) },
            onFailure = {
                if (it is CancellationException) throw it
                context.getString(R.string.settings_backup_import_failed, it.message ?: "")
            },
        )
    // Set back on the caller's context, after the IO block returns.
    state.value = message
}
