/*
 * Applies the draft to the entry with that id and returns the caught throwable, or null when the
 * update succeeded.
 */
package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntryDraft

internal suspend fun entryDetailsSheetSaveFailure(
    app: NotebookApplication,
    entry: Entry,
    draft: EntryDraft,
): Throwable? =
    runCatching {
        app.notebook.updateEntry(entry.id, draft)
    }.exceptionOrNull()
