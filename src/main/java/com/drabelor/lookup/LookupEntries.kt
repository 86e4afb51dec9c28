package com.drabelor.lookup

import com.drabelor.lookup.dictionary.EntryResult
import com.drabelor.lookup.dictionary.ScanResult
import com.drabelor.lookup.dictionary.SenseResult
import com.drabelor.lookup.notebook.Collection
import com.drabelor.lookup.notebook.DictionaryAttribution
import com.drabelor.lookup.notebook.EntryLimits
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntrySource
import com.drabelor.lookup.notebook.Timestamps
import com.drabelor.lookup.notebook.newId

/** The explanation stored for a sense: its glosses joined with "; ". */
fun senseExplanation(sense: SenseResult): String = sense.glosses.joinToString("; ")

/**
 * Builds a notebook entry from a dictionary lookup, stamping createdAt and updatedAt with the
 * same now. The explanation is the sense's glosses joined, e.g. ["eat", "consume"] gives "eat;
 * consume", cut to 20000 characters. A blank headword or reading becomes null. Notes longer than
 * 20000 characters are cut, but a longer translation is dropped whole. The source kind falls back
 * from the collection's kind to source to "novel". The book name is cut to 500 characters and
 * left out for the inbox collection. Tap positions come from the scan's start and end, and the
 * passage is stored as given. Unlike entryFromExplanation, a dictionary attribution is always
 * recorded.
 */
fun entryFromLookup(
    passage: String,
    scan: ScanResult,
    result: EntryResult,
    sense: SenseResult,
    collection: Collection,
    datasetVersion: String,
    /** Translation of the passage; dropped when blank or longer than 20000 characters. */
    translation: String? = null,
    /** The notes of an AI explanation saved with the sense; trimmed, dropped when blank. */
    aiExplanation: String? = null,
    now: String = Timestamps.now(),
    /** Source kind used when the collection has none of its own; "novel" when omitted. */
    source: String? = null,
) = Entry(
    id = newId(),
    collectionId = collection.id,
    text = passage,
    keyWord = scan.surface,
    selectionStart = scan.start,
    selectionEnd = scan.end,
    explanation = senseExplanation(sense).take(EntryLimits.EXPLANATION),
    dictionaryHeadword = result.headword.trim().ifEmpty { null },
    createdAt = now,
    updatedAt = now,
    source = EntrySource(
        kind = collection.kind ?: source ?: "novel",
        // the inbox is not recorded as a book
        title = collection.name.takeUnless { collection.id == "inbox" }?.take(EntryLimits.SOURCE_TITLE),
    ),
    reading = result.reading.trim().ifEmpty { null },
    notes = aiExplanation?.trim()?.ifEmpty { null }?.take(EntryLimits.NOTES),
    dictionary = senseAttribution(result, sense, datasetVersion),
    translation = translation?.trim()?.takeIf { it.isNotEmpty() && it.length <= EntryLimits.TRANSLATION },
)

/** An entry saved with a free-text explanation instead of a dictionary sense,
 * so no dictionary attribution is recorded. */
fun entryFromExplanation(
    passage: String,
    surface: String,
    start: Int,
    end: Int,
    explanation: String,
    collection: Collection,
    headword: String? = null,
    reading: String? = null,
    translation: String? = null,
    notes: String? = null,
    now: String = Timestamps.now(),
    source: String? = null,
) = Entry(
    id = newId(),
    collectionId = collection.id,
    text = passage,
    keyWord = surface,
    selectionStart = start,
    selectionEnd = end,
    explanation = explanation.trim().take(EntryLimits.EXPLANATION),
    dictionaryHeadword = headword?.trim()?.ifEmpty { null },
    createdAt = now,
    updatedAt = now,
    source = EntrySource(
        kind = collection.kind ?: source ?: "novel",
        // the inbox is not recorded as a book
        title = collection.name.takeUnless { collection.id == "inbox" }?.take(EntryLimits.SOURCE_TITLE),
    ),
    reading = reading?.trim()?.ifEmpty { null },
    notes = notes?.trim()?.ifEmpty { null }?.take(EntryLimits.NOTES),
    translation = translation?.trim()?.takeIf { it.isNotEmpty() && it.length <= EntryLimits.TRANSLATION },
)

/** JMdict attribution for a sense, preferring the gloss pack's own version,
 * attribution and licence when the sense comes from one. */
fun senseAttribution(
    result: EntryResult,
    sense: SenseResult,
    datasetVersion: String,
) = DictionaryAttribution(
    provider = "jmdict",
    datasetVersion = sense.pack?.let { "$datasetVersion:${it.version}" } ?: datasetVersion,
    entryId = result.entryId,
    senseIndex = sense.senseIndex,
    originalGlosses = sense.glosses,
    glossLanguage = sense.glossLanguage,
    attribution = sense.pack?.attribution
        ?: "JMdict Japanese-Multilingual Dictionary, Electronic Dictionary Research and Development Group, used under CC BY-SA 4.0.",
    licenseUrl = sense.pack?.licenceUrl ?: "https://www.edrdg.org/edrdg/licence.html",
)
