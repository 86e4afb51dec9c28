package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntryDraft

/** Writes [edited] into [entry], returning the failure, or null on success. */
internal suspend fun updateEntryError(app: NotebookApplication, entry: Entry, edited: EntryDraft): Throwable? =
    try {
        // Every Throwable is caught, coroutine cancellation included, and handed back as a value
        // instead of rethrown.
        app.notebook.updateEntry(entry.id, edited)
        null
    } catch (e: Throwable) {
        e
    }
