package com.drabelor.lookup.notebook

import com.drabelor.lookup.R
import org.json.JSONObject

/*
 * Manual entry editing.
 *
 * Editable fields map onto the entry's columns; every other key lives only in `extra_json`, so
 * [applyDraft] and [duplicateEntry] return the entry together with its updated sidecar, keeping
 * every key the edit does not touch.
 */

/**
 * Every per-field rejection in `draft` (empty when valid). [EntryDraft.collectionId] is not
 * checked here.
 */
fun validateDraft(draft: EntryDraft): Map<EditField, FieldError> = buildMap {
    // A blank word gets only the required error; the length check runs on non-blank words alone.
    if (draft.keyWord.isBlank()) {
        this[EditField.WORD] = FieldError(R.string.detail_edit_word_required)
    } else {
        // The word is stored untrimmed, yet its length is counted after trimming.
        tooLong(this, EditField.WORD, draft.keyWord, EntryLimits.TARGET)
    }
    tooLong(this, EditField.HEADWORD, draft.headword, EntryLimits.TARGET)
    tooLong(this, EditField.READING, draft.reading, EntryLimits.READING)
    if (draft.explanation.isBlank()) {
        this[EditField.EXPLANATION] = FieldError(R.string.detail_edit_explanation_required)
    } else {
        tooLong(this, EditField.EXPLANATION, draft.explanation, EntryLimits.EXPLANATION)
    }
    tooLong(this, EditField.TRANSLATION, draft.translation, EntryLimits.TRANSLATION)
    tooLong(this, EditField.NOTES, draft.notes, EntryLimits.NOTES)
    tooLong(this, EditField.SOURCE_REFERENCE, draft.sourceReference, EntryLimits.SOURCE_REFERENCE)
}

private fun tooLong(errors: MutableMap<EditField, FieldError>, field: EditField, value: String, limit: Int) {
    // Length counts after trimming: with limit 500, 498 characters plus five spaces pass. The
    // limit rides along for the message.
    if (value.trim().length > limit) errors[field] = FieldError(R.string.detail_edit_too_long, limit)
}

/** Blank and whitespace-only become null; everything else is stored trimmed. */
private fun trimmedOrNull(value: String): String? = value.trim().ifEmpty { null }

/** [entry] with every [draft] field applied (optionals trimmed, blank ones -> null; the explanation trimmed). */
private fun drafted(entry: Entry, draft: EntryDraft): Entry {
    // Only a selection that moved away from the entry's own range counts as changed.
    val selectionChanged =
        draft.selectionStart != entry.selectionStart || draft.selectionEnd != entry.selectionEnd
    return entry.copy(
        collectionId = draft.collectionId,
        keyWord = draft.keyWord,
        selectionStart = draft.selectionStart,
        selectionEnd = draft.selectionEnd,
        explanation = draft.explanation.trim(),
        dictionaryHeadword = trimmedOrNull(draft.headword),
        reading = trimmedOrNull(draft.reading),
        dictionary = draft.savedDictionary,
        translation = trimmedOrNull(draft.translation),
        notes = trimmedOrNull(draft.notes),
        sourceReference = trimmedOrNull(draft.sourceReference),
        screenshot = draft.screenshot,
        // The mark belongs to the screenshot and selection it was made for; changing either drops it.
        screenshotMark = if (
            draft.screenshot != entry.screenshot || selectionChanged
        ) null else entry.screenshotMark,
    )
}

/**
 * [extraJson] updated to match [edited]: the optional fields are set or removed, a changed
 * screenshot or mark drops the stored mark, and the saved dictionary is either patched in place
 * (when only its user-edited flag differs) or written anew. Unknown keys survive.
 */
private fun draftedExtra(entry: Entry, extraJson: String, draft: EntryDraft, edited: Entry): String {
    val extra = NotebookJson.parseObject(extraJson)
    setOrRemove(extra, "reading", edited.reading)
    setOrRemove(extra, "translation", edited.translation)
    setOrRemove(extra, "notes", edited.notes)
    setOrRemove(extra, "source_reference", edited.sourceReference)
    // A new screenshot drops the mark even when the selection stayed put.
    if (edited.screenshot != entry.screenshot) {
        // A replaced or removed screenshot takes its mark with it.
        setOrRemove(extra, "screenshot", edited.screenshot)
        extra.remove("screenshot_mark")
    } else if (edited.screenshotMark != entry.screenshotMark) {
        // With the same screenshot, the mark differs only when drafted cleared it for a moved
        // selection.
        extra.remove("screenshot_mark")
    }
    val draftDictionary = draft.savedDictionary
    // Taken from the parsed sidecar, so the put below edits extra directly.
    val seenDictionary = extra.optJSONObject("dictionary")
    if (draftDictionary == null) {
        extra.remove("dictionary")
    } else if (
        seenDictionary != null &&
        draftDictionary.copy(userEdited = false) == entry.dictionary?.copy(userEdited = false)
    ) {
        // Same attribution apart from the flag: patch it in place so unknown keys inside it survive.
        seenDictionary.put("user_edited", draftDictionary.userEdited)
    } else {
        // Rewriting replaces the whole object, dropping any unknown keys it held.
        extra.put("dictionary", NotebookJson.dictionary(draftDictionary))
    }
    return extra.toString()
}

private fun setOrRemove(extra: JSONObject, key: String, value: String?) {
    if (value == null) extra.remove(key) else extra.put(key, value)
}

/**
 * Returns the patched entry plus its sidecar, or null when the draft changes nothing.
 * [now] stamps [Entry.updatedAt].
 */
fun applyDraft(entry: Entry, extraJson: String, draft: EntryDraft, now: String = Timestamps.now()): EntryUpdate? {
    val drafted = drafted(entry, draft)
    // Compared before updatedAt is stamped, so an unchanged draft yields null rather than a
    // fresh timestamp.
    if (drafted == entry) return null
    return EntryUpdate(
        entry = drafted.copy(updatedAt = now),
        extraJson = draftedExtra(entry, extraJson, draft, drafted),
    )
}

/**
 * A copy of [entry] with [draft] applied, under a freshly generated id, stamped [now] as both
 * captured and changed.
 */
fun duplicateEntry(entry: Entry, extraJson: String, draft: EntryDraft, now: String = Timestamps.now()): EntryUpdate {
    // Unlike applyDraft, this never returns null; an unchanged draft still yields a copy.
    val base = drafted(entry, draft)
    return EntryUpdate(
        entry = base.copy(
            id = newId(),
            createdAt = now,
            updatedAt = now,
        ),
        extraJson = draftedExtra(entry, extraJson, draft, base),
    )
}
