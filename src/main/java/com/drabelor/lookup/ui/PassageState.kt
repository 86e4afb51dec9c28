package com.drabelor.lookup.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.usage.CountedSave

/** The passage's own state. */
class PassageState(
    translateByDefault: Boolean,
    translation: PassageTranslation = PassageTranslation.None,
) {
    /** What the translation box holds: off, thinking, the answer, or what to do about an error. */
    var translation by mutableStateOf(translation)

    /**
     * Whether the translation box is open. Separate from [translation]; seeded
     * from the default given at construction.
     */
    var translationShown by mutableStateOf(translateByDefault)

    /** How many translation requests have been made; starts at zero. */
    var translationRequests by mutableIntStateOf(0)

    /** Voting on the translation. */
    val translationVoting = VotingState()

    /** Whether the translation is being redone. */
    var translateAfresh by mutableStateOf(false)

    /**
     * Unlike the fields above, this and the next two are plain fields, not Compose state. Writing
     * them does not trigger recomposition, so the UI shows a change only when something else
     * recomposes.
     */
    var pageTranslationShown = false

    /**
     * Null means no level has been recorded.
     */
    var pageTranslationLevel: String? = null

    /**
     * Starts false for each new PassageState; nothing here resets it.
     */
    var pageTranslationReplaced = false

    /** The kept lookup keys. */
    val saved = mutableStateMapOf<SavedLookupKey, String>()
    /** Entries waiting to be saved; a key held with null is waiting to be removed. */
    val pendingSaved = mutableStateMapOf<SavedLookupKey, Entry?>()

    /** Counted saves per kept lookup. */
    val savedCounts = mutableMapOf<SavedLookupKey, CountedSave>()

    /** Keys with a note attached. */
    val attachedNotes = mutableStateMapOf<SavedLookupKey, Unit>()

    /** Notes as they were before. */
    val notesBefore = mutableMapOf<SavedLookupKey, String?>()
}
