/*
 * Deletes a saved notebook entry, then switches to the main dispatcher and passes any error to
 * restoreRemoveSavedResult, which rolls back the state or updates the counters.
 */
package com.drabelor.lookup.ui

import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.usage.CountedSave

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeSaved(
  saves: PassageState,
  key: SavedLookupKey,
  session: LookupSession,
  existing: Entry,
  savedHere: Boolean,
  counted: CountedSave?,
  attached: Boolean,
) {
  saves.notesBefore.remove(key)
  // The failure is captured rather than thrown, so the rollback still runs.
  val error = runCatching { session.app.notebook.deleteEntry(existing.id) }.exceptionOrNull()
  withContext(Dispatchers.Main) {
    restoreRemoveSavedResult(
      error,
      savedHere,
      saves,
      key,
      existing,
      counted,
      attached,
      session,
    )
  }
}
