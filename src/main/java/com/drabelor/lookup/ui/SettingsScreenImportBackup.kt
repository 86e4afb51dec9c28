package com.drabelor.lookup.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R

/**
 * Reads an imported backup file into a [PendingImport], showing a progress
 * message while reading and an error message if the read fails.
 */
internal suspend fun runBackupImport(
    context: Context,
    backupMessage: MutableState<String?>,
    app: NotebookApplication,
    uri: Uri,
    pendingImport: MutableState<PendingImport?>,
) {
    // Set before the read starts, so the progress text shows for as long as readBackup runs.
    backupMessage.value = context.getString(R.string.settings_backup_reading)
    runCatching { readBackup(app, uri) }
        .onSuccess {
            // Clearing the progress text on success means a finished read leaves no message
            // behind.
            backupMessage.value = null
            pendingImport.value = it
        }.onFailure { failure ->
            backupMessage.value = context.getString(R.string.settings_backup_import_failed, failure.message ?: "")
        }
}
