package com.drabelor.lookup.ui

import com.drabelor.lookup.notebook.EntryDraft

// Failures for single entries are ignored so the remaining entries still get updated.
internal fun saveImageWithSavedWords(ids: List<String>, session: LookupSession, name: String) {
  // Ids with no stored entry are skipped; a copied draft keeps the other fields, only screenshot
  // changes.
  ids.forEach { id -> runCatching { session.app.notebook.entry(id)?.let { session.app.notebook.updateEntry(id, EntryDraft.from(it).copy(screenshot = name)) } } }
}
