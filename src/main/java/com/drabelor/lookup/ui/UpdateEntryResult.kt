package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntryDraft

/** Writes [before] into [entry], returning the outcome as a [Result]. */
internal suspend fun updateEntryResult(app: NotebookApplication, entry: Entry, before: EntryDraft): Result<Unit> =
    runCatching { app.notebook.updateEntry(entry.id, before) }
