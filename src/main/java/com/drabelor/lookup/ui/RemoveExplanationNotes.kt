package com.drabelor.lookup.ui

import com.drabelor.lookup.R

// Puts the attached note back when removing it failed.
internal fun restoreExplanationNoteOnError(
  error: Throwable?,
  saves: PassageState,
  key: SavedLookupKey,
  session: LookupSession,
) {
  // A null error means removal succeeded, so nothing is restored or shown.
  error?.let {
    saves.attachedNotes[key] = Unit
    session.message = session.context.getString(R.string.lookup_save_failed)
  }
}
