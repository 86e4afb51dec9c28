@file:JvmName("UndoDeletionsKt")

package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.notebook.NotebookDeletion
import com.drabelor.lookup.usage.CountedDelete
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Undo for deleted words; a restore also gives back the counted deletes.
 */
internal fun wordDeletionUndo(
    app: NotebookApplication,
    message: String,
    deletion: NotebookDeletion,
    counted: List<CountedDelete>,
) = deletionUndo(app, message, deletion) {
    val counters = app.usage.counters
    counted.forEach(counters::undeleted)
}

/**
 * Undo for a deleted collection; a restore makes it current again if it was.
 */
internal fun collectionDeletionUndo(
    app: NotebookApplication,
    message: String,
    deletion: NotebookDeletion,
    wasCurrent: Boolean,
) = deletionUndo(app, message, deletion) {
    if (wasCurrent) {
        // The first collection id is taken as the restored one; with none, the setting stays as it
        // is.
        deletion.collectionIds.firstOrNull()?.let { restored ->
            app.settings.setCurrentCollectionId(restored)
        }
    }
}

/**
 * Removes the deletion's screenshots that nothing else keeps, off the main thread;
 * failures are ignored.
 */
private fun deletionUndoLetImagesGo(deletion: NotebookDeletion, application: NotebookApplication) {
    // Skips launching a coroutine when there is nothing to remove.
    if (deletion.screenshots.isEmpty()) return
    application.scope.launch(Dispatchers.IO) {
        runCatching {
            // Kept screenshots are read at removal time, so images still used elsewhere stay.
            application.screenshots.removeUnused(deletion.screenshots, application.keptScreenshots())
        }
    }
}

private fun deletionUndo(
    application: NotebookApplication,
    description: String,
    deletion: NotebookDeletion,
    onRestored: () -> Unit,
) = PendingDeletion(
    message = description,
    restore = {
        // Restore off the main thread.
        application.scope.launch(Dispatchers.IO) {
            // A restore that throws counts as not restored.
            val restored = runCatching { application.notebook.restoreDeletion(deletion) }
                .getOrDefault(false)
            // onRestored runs on the IO dispatcher, not the main thread.
            if (restored) onRestored() else {
                // Nothing was restored, so the screenshots can go.
                deletionUndoLetImagesGo(deletion, application)
            }
        }
    },
    forget = { deletionUndoLetImagesGo(deletion, application) },
)
