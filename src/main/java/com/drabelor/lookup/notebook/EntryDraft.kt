package com.drabelor.lookup.notebook

import com.drabelor.lookup.dictionary.EntryResult
import com.drabelor.lookup.dictionary.SenseResult
import com.drabelor.lookup.senseAttribution
import com.drabelor.lookup.senseExplanation
import org.json.JSONObject

/** The editable state of an entry. */
data class EntryDraft(
    val collectionId: String,
    val keyWord: String,
    val selectionStart: Int,
    val selectionEnd: Int,
    val headword: String,
    val reading: String,
    val explanation: String,
    val dictionary: DictionaryAttribution?,
    /** The dictionary's explanation text, if the explanation came from a dictionary. Whether the
     * visible explanation still equals it decides the `edited` bit of [savedDictionary]. */
    val dictionaryExplanation: String?,
    val translation: String,
    val notes: String,
    val sourceReference: String,
    val screenshot: String?,
) {
    companion object {
        /**
         * An entry with an attribution counts its saved explanation as the dictionary's, so
         * loading it does not mark it edited; differsFrom relies on this mapping too.
         */
        fun from(entry: Entry) = EntryDraft(
            collectionId = entry.collectionId,
            keyWord = entry.keyWord,
            selectionStart = entry.selectionStart,
            selectionEnd = entry.selectionEnd,
            headword = entry.dictionaryHeadword.orEmpty(),
            reading = entry.reading.orEmpty(),
            explanation = entry.explanation,
            dictionary = entry.dictionary,
            dictionaryExplanation = entry.explanation.takeIf { entry.dictionary != null },
            translation = entry.translation.orEmpty(),
            notes = entry.notes.orEmpty(),
            sourceReference = entry.sourceReference.orEmpty(),
            screenshot = entry.screenshot,
        )

        /** Reads back a draft written by [toJson]. `screenshot` is kept only when it is a valid
         * screenshot name. */
        fun fromJson(json: String): EntryDraft {
            val obj = JSONObject(json)
            // optString and optInt give "" and 0 for missing keys, so an incomplete JSON still
            // yields a draft rather than failing.
            fun text(key: String) = obj.optString(key)
            return EntryDraft(
                collectionId = text("collection_id"),
                keyWord = text("key_word"),
                selectionStart = obj.optInt("selection_start"),
                selectionEnd = obj.optInt("selection_end"),
                headword = text("headword"),
                reading = text("reading"),
                explanation = text("explanation"),
                dictionary = obj.optJSONObject("dictionary")?.let { NotebookJson.parseDictionary(it) },
                dictionaryExplanation =
                    if (obj.has("dictionary_explanation")) text("dictionary_explanation") else null,
                translation = text("translation"),
                notes = text("notes"),
                sourceReference = text("source_reference"),
                screenshot = text("screenshot")
                    .takeIf { obj.has("screenshot") && NotebookBackup.isScreenshotName(it) },
            )
        }
    }

    /**
     * Null fields are left out entirely; fromJson uses has() on those keys to bring them back as
     * null rather than "".
     */
    fun toJson(): String = JSONObject().apply {
        put("collection_id", collectionId)
        put("key_word", keyWord)
        put("selection_start", selectionStart)
        put("selection_end", selectionEnd)
        put("headword", headword)
        put("reading", reading)
        put("explanation", explanation)
        dictionary?.let { put("dictionary", NotebookJson.dictionary(it)) }
        dictionaryExplanation?.let { put("dictionary_explanation", it) }
        put("translation", translation)
        put("notes", notes)
        put("source_reference", sourceReference)
        screenshot?.let { put("screenshot", it) }
    }.toString()

    /** Whether `entry` differs from this draft. */
    fun differsFrom(entry: Entry): Boolean = this != from(entry)

    /**
     * This draft re-anchored onto a fresh selection taken during the session. The key word is the
     * new text; the headword, reading and dictionary attribution belonged to the old one and are
     * cleared. The same selection returns this draft unchanged. Null for a selection that is out
     * of range, blank, or splits a surrogate pair.
     */
    fun retarget(passage: String, start: Int, end: Int): EntryDraft? {
        // Reversed, empty and out-of-range selections are rejected before trimming, so the
        // indexing below stays within the passage.
        if (start < 0 || end > passage.length || start >= end) return null
        var s = start
        var e = end
        // Trim surrounding whitespace off the selection.
        while (s < e && passage[s].isWhitespace()) s++
        while (e > s && passage[e - 1].isWhitespace()) e--
        if (s == e || isSurrogateBoundary(passage, s) || isSurrogateBoundary(passage, e)) return null
        // Normalization can collapse a blank drag onto an edge that coincides with the current
        // one — same selection, nothing to show for the gesture.
        if (s == selectionStart && e == selectionEnd) return this
        // The old headword, reading and attribution described the previous selection and are
        // cleared.
        return copy(
            keyWord = passage.substring(s, e),
            selectionStart = s,
            selectionEnd = e,
            headword = "",
            reading = "",
            dictionary = null,
            dictionaryExplanation = null,
        )
    }

    /** This draft carrying the headword, reading and explanation of `sense`. */
    fun withSense(result: EntryResult, sense: SenseResult, datasetVersion: String): EntryDraft {
        // The same capped text fills both fields, so a fresh sense starts out unedited for
        // savedDictionary.
        val text = senseExplanation(sense).take(EntryLimits.EXPLANATION)
        return copy(
            headword = result.headword.trim(),
            reading = result.reading.trim(),
            explanation = text,
            dictionary = senseAttribution(result, sense, datasetVersion),
            dictionaryExplanation = text,
        )
    }

    /** This draft with an AI-written explanation, and its notes appended. */
    fun withAiExplanation(explanation: String, notes: String): EntryDraft =
        copy(explanation = explanation.trim().take(EntryLimits.EXPLANATION)).withAddedNotes(notes)

    /** This draft with `notes` appended after a blank line, unless they are empty or already present. */
    fun withAddedNotes(notes: String): EntryDraft {
        val added = notes.trim()
        val current = this.notes.trimEnd()
        val merged = when {
            // The stored notes are returned untouched here, trailing whitespace included; the
            // containment check stops the same notes being appended twice.
            added.isEmpty() || current.contains(added) -> this.notes
            // Whitespace-only notes are replaced rather than kept before a blank line.
            current.isBlank() -> added
            else -> "$current\n\n$added"
        }
        return copy(notes = merged)
    }

    /**
     * Whether this draft's current definition block already came out of sense `sense` at the
     * selection `start`..`end`. Headwords and readings are compared after trimming.
     */
    fun means(
        results: List<EntryResult>,
        result: EntryResult,
        sense: SenseResult,
        start: Int,
        end: Int,
    ): Boolean {
        val attr = dictionary ?: return false
        if (start != selectionStart || end != selectionEnd ||
            result.entryId != attr.entryId || sense.senseIndex != attr.senseIndex
        ) return false
        // Among the results of the stored entry, the one matching the draft's headword and
        // reading, else the first of them.
        val group = results.filter { it.entryId == attr.entryId }
        // Several results can share an entryId; the draft's own headword and reading pick one,
        // else the first, so a different result of the same entry does not count as a match.
        val match = group
            .find { it.headword.trim() == headword.trim() && it.reading.trim() == reading.trim() }
            ?: group.firstOrNull()
        return result == match
    }

    /**
     * This draft carrying the definition of `sense`, re-anchored onto `start`..`end`. The
     * anchoring is [retarget]'s and its limits apply unchanged.
     */
    fun withLookupSense(
        passage: String,
        start: Int,
        end: Int,
        result: EntryResult,
        sense: SenseResult,
        datasetVersion: String,
    ): EntryDraft? = retarget(passage, start, end)?.withSense(result, sense, datasetVersion)

    /**
     * A picked sense applied to this draft: the sense only when the block differs, and the notes
     * last. Null when the anchoring rejects the selection.
     */
    fun withPickedSense(
        passage: String,
        start: Int,
        end: Int,
        results: List<EntryResult>,
        result: EntryResult,
        sense: SenseResult,
        datasetVersion: String,
        notes: String,
    ): EntryDraft? {
        // When this block already came from the same sense at the same selection, the draft is
        // kept as is, so an edited explanation survives picking that sense again.
        val drafted = if (means(results, result, sense, start, end)) {
            this
        } else {
            withLookupSense(passage, start, end, result, sense, datasetVersion)
        }
        // Notes are appended whether or not the sense was applied; a rejected selection drops them
        // with the draft.
        return drafted?.withAddedNotes(notes)
    }

    /**
     * This draft re-anchored onto `start`..`end` with an AI-written explanation. On a new
     * selection the given headword and reading replace the cleared ones.
     */
    fun withAiExplanationFor(
        passage: String,
        start: Int,
        end: Int,
        explanation: String,
        notes: String,
        headword: String?,
        reading: String?,
    ): EntryDraft? {
        // A rejected selection drops the explanation too.
        val retargeted = retarget(passage, start, end) ?: return null
        val explained = retargeted.withAiExplanation(explanation, notes)
        // retarget returns this draft for an unchanged selection, so its headword and reading are
        // still the real ones and are kept; only a new selection takes the given ones.
        if (retargeted.selectionStart == selectionStart && retargeted.selectionEnd == selectionEnd) {
            return explained
        }
        return explained.copy(
            headword = headword?.trim().orEmpty(),
            reading = reading?.trim().orEmpty(),
        )
    }

    /** The attribution to save, marked edited when the explanation no longer matches the dictionary's. */
    val savedDictionary: DictionaryAttribution?
        get() {
            val attr = dictionary ?: return null
            // Both sides are trimmed, so changing only surrounding whitespace does not mark the
            // attribution edited; a null dictionaryExplanation always counts as edited.
            return if (explanation.trim() != dictionaryExplanation?.trim()) attr.copy(userEdited = true) else attr
        }
}
