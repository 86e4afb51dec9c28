package com.drabelor.lookup.ui

import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.Collection

// On failure drops the pending save state; on success notifies the saved callback.
internal fun applyToggleSavedResult(
  error: Throwable?,
  saves: PassageState,
  key: SavedLookupKey,
  session: LookupSession,
  target: Collection,
) {
  // A null error means success, so only the saved callback fires.
  error?.let {
    saves.pendingSaved.remove(key)
    saves.saved.remove(key)
    saves.attachedNotes.remove(key)
    // The counter is reverted only when a count was recorded for this key.
    saves.savedCounts.remove(key)?.let {
      session.app.usage.counters.unsaved(it)
    }
    session.message = session.context.getString(R.string.lookup_save_failed)
  } ?: session.onSaved.value(target)
}
