/*
 * Undoes an explanation note toggle after a failed save and shows the save-failed message.
 */
package com.drabelor.lookup.ui

import com.drabelor.lookup.R

// Reverts the explanation toggle after a failed save.
internal fun applyExplanationToggleResult(
  attaching: Boolean,
  saves: PassageState,
  key: SavedLookupKey,
  session: LookupSession,
) {
  if (attaching) {
    saves.notesBefore.remove(key)
    saves.attachedNotes.remove(key)
  } else {
    // Detaching failed, so the note is marked as attached again.
    saves.attachedNotes[key] = Unit
  }
  session.message = session.context.getString(R.string.lookup_save_failed)
}
