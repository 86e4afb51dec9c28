package com.drabelor.lookup.ui

import android.net.Uri
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.notebook.NotebookBackup
import com.drabelor.lookup.notebook.NotebookJson
import com.drabelor.lookup.notebook.NotebookMerge
import com.drabelor.lookup.notebook.backupScreenshots
import com.drabelor.lookup.notebook.readBackupFile
import com.drabelor.lookup.notebook.writeBackupZip
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the whole notebook, with the screenshots its words use, to [uri]; returns the words written. */
internal suspend fun exportNotebook(app: NotebookApplication, uri: Uri): Int = withContext(Dispatchers.IO) {
    val rows = app.notebook.notebookRows()
    val notices = app.dictionary.status.value.info?.notices.orEmpty()
    val json = NotebookJson.backup(rows, appVersion(app).first, notices)
    val output = app.contentResolver.openOutputStream(uri) ?: throw FileNotFoundException(uri.toString())
    output.use { writeBackupZip(it, json, backupScreenshots(rows, app.screenshots)) }
    rows.entries.count(NotebookMerge::isLive)
}

/** Reads the backup at [uri], stages its screenshots and previews the merge against the notebook. */
internal suspend fun readBackup(app: NotebookApplication, uri: Uri): PendingImport = withContext(Dispatchers.IO) {
    val staging = File(app.cacheDir, "import-${UUID.randomUUID()}")
    val copy = File(app.cacheDir, "${staging.name}.backup")
    try {
        val input = app.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        input.use { source -> copy.outputStream().use { source.copyTo(it) } }
        val contents = readBackupFile(copy, staging)
        val rows = NotebookBackup.rows(contents.backup)
        PendingImport(
            rows = rows,
            summary = app.notebook.previewMerge(rows),
            staging = staging,
            screenshots = contents.screenshots,
            imagesAdded = contents.screenshots.count { !app.screenshots.exists(it) },
        )
    } catch (error: Throwable) {
        staging.deleteRecursively()
        throw error
    } finally {
        copy.delete()
    }
}

/** Moves the staged screenshots in, then merges the backup's rows into the notebook. */
internal suspend fun mergeBackup(app: NotebookApplication, pending: PendingImport) {
    withContext(Dispatchers.IO) {
        try {
            pending.screenshots.forEach { app.screenshots.moveIn(it, File(pending.staging, it)) }
            app.notebook.merge(pending.rows)
        } finally {
            deletePendingStaging(pending)
        }
    }
}

/** A pending import that was never merged: its staged files go. */
internal suspend fun settleImport(pending: PendingImport) = deletePendingStaging(pending)
