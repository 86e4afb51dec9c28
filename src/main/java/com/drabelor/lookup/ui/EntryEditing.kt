package com.drabelor.lookup.ui

import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntryDraft

/** An entry being edited, with its in-progress draft and the callback that updates it. */
class EntryEditing(val entry: Entry, val draft: EntryDraft, val onDraft: (EntryDraft) -> Unit)
