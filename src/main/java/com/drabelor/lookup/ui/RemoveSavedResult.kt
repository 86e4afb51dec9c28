/*
 * Runs on the main dispatcher after removeSaved's delete; an error undoes the local removal and
 * shows the save-failed message.
 */
package com.drabelor.lookup.ui

import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.usage.CountedSave

// On failure restores the removed save state; on success updates the usage counters.
internal fun restoreRemoveSavedResult(
  error: Throwable?,
  savedHere: Boolean,
  saves: PassageState,
  key: SavedLookupKey,
  existing: Entry,
  counted: CountedSave?,
  attached: Boolean,
  session: LookupSession,
) {
  error?.let {
    // savedHere decides whether the pending entry comes back or is dropped.
    if (savedHere) saves.pendingSaved[key] = existing else saves.pendingSaved.remove(key)
    if (savedHere) saves.saved[key] = existing.id
    counted?.let { saves.savedCounts[key] = it }
    if (attached) saves.attachedNotes[key] = Unit
    session.message = session.context.getString(R.string.lookup_save_failed)
  } ?: run {
    // A counted save is reversed with unsaved; otherwise only entries not saved here count as
    // deleted.
    if (counted != null) {
      session.app.usage.counters.unsaved(counted)
    } else if (!savedHere) {
      session.app.usage.counters.deleted(existing.createdAt)
    }
  }
}
