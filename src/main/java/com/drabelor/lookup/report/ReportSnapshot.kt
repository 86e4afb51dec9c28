/*
 * Builds a JSON snapshot of a lookup report and keeps its UTF-8 encoding within a byte budget.
 * snapshotJson renders the app, device, source and dictionary details, plus whichever passage,
 * scan and translation sections ReportParts enables, using a Limits value to set how many entries
 * are kept and how long the texts may be. buildReportSnapshot renders repeatedly, tightening
 * Limits one step at a time and measuring each result with snapshotBytes, until the encoding fits
 * or no trimming stage is left. The file also has helpers that check whether a report image is
 * acceptable and that turn a failure into a short wire code.
 */
package com.drabelor.lookup.report

import com.drabelor.lookup.account.AccountApiException
import com.drabelor.lookup.account.REPORT_MAX_IMAGE_BYTES
import com.drabelor.lookup.dictionary.EntryResult
import com.drabelor.lookup.dictionary.MatchKind
import com.drabelor.lookup.translation.TranslationException
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Charsets

/** Format version of the lookup-report snapshot. */
const val REPORT_SNAPSHOT_VERSION = 1

/** Per-field cap for the passage text. */
const val REPORT_MAX_PASSAGE_LENGTH = 2000

/** Encoded snapshot budget in bytes. */
const val REPORT_SNAPSHOT_BUDGET = 31744

/**
 * These caps count code points, because cut does the truncating. Entry glosses and explanation
 * parts use the 2000 cap, and optional short fields use the 200 cap.
 */
private const val MAX_EXPLANATION_PART_LENGTH = 2000
private const val MAX_TRANSLATION_LENGTH = 4000
private const val MAX_SHORT_LENGTH = 200

/** JPEG only, 1 byte to 1 MiB, longest edge at most 2576 px. */
fun reportImageFits(mimeType: String?, bytes: Long, width: Int, height: Int): Boolean =
    mimeType == "image/jpeg" &&
        bytes in 1..REPORT_MAX_IMAGE_BYTES &&
        width > 0 &&
        height > 0 &&
        maxOf(width, height) <= 2576

/** Wire code for a job failure, mapped from its typed cause. */
fun failureCode(error: Throwable): String = when (error) {
    is AccountApiException -> error.code ?: error.kind.name.lowercase()
    is TranslationException -> error.reason.name.lowercase() +
        if (error.status > 0) ":${error.status}" else ""
    else -> error::class.java.simpleName.ifEmpty { "error" }
}

/** Size of the snapshot's JSON encoding in UTF-8 bytes. */
fun snapshotBytes(json: JSONObject): Int =
    json.toString().toByteArray(Charsets.UTF_8).size

/**
 * Builds the snapshot within [maxBytes]. When the full entry list does not
 * fit, the body is built once with no entries to measure the fixed overhead
 * and the leading entries that fit are chosen against the remaining budget.
 * Any remaining overflow degrades explicit stages — drop entries one at a
 * time → drop explanation.text → cut translation.text to 1000 → cut passage
 * to 500. If it still does not fit, the last attempt is returned as is.
 * `trimmed` is set once any of these stages applies.
 */
fun buildReportSnapshot(
    input: LookupReportInput,
    parts: ReportParts = ReportParts(),
    maxBytes: Int = REPORT_SNAPSHOT_BUDGET,
): JSONObject {
    val entries = input.scan.entries
    // Starts by keeping every entry. The other Limits fields keep their default values until a
    // trimming stage changes them.
    var limits = Limits(entries = entries.size, trimmed = false)
    // The full render is only measured when entries would be written. Otherwise nothing can be
    // dropped here, and the loop below handles any overflow.
    if (parts.results && entries.isNotEmpty() &&
        snapshotBytes(snapshotJson(input, parts, limits)) > maxBytes
    ) {
        // Renders with zero entries to measure everything except the entry array, so that
        // remaining is the byte budget left for entries alone.
        val baseline = snapshotBytes(snapshotJson(input, parts, limits.copy(entries = 0)))
        var remaining = maxBytes - baseline
        var kept = 0
        for (entry in entries) {
            // The extra byte pays for the comma between array elements. For example, with 700
            // bytes remaining, two 300-byte entries cost 301 each and fit (602 bytes), and a third
            // stops the scan. This is only an estimate, and the loop below corrects any overflow
            // that is left.
            val cost = entryJson(entry).toString().toByteArray(Charsets.UTF_8).size + 1
            // Stops at the first entry that does not fit instead of skipping it. The kept entries
            // therefore stay a leading prefix, which matches take() in snapshotJson.
            if (cost > remaining) break
            remaining -= cost
            kept++
        }
        limits = limits.copy(entries = kept, trimmed = true)
    }
    var json = snapshotJson(input, parts, limits)
    // Each pass applies the first stage that still has something to give, in this order: fewer
    // entries, then no explanation text, then translation cut to 1000, then passage cut to 500.
    // Every stage makes a limit strictly smaller or turns a flag off, so the loop ends.
    while (snapshotBytes(json) > maxBytes) {
        limits = when {
            parts.results && limits.entries > 0 ->
                limits.copy(entries = limits.entries - 1, trimmed = true)
            // The explanation is rendered inside the translation section, so dropping its text
            // only changes the output when translation is enabled.
            parts.translation && limits.explanationText ->
                limits.copy(explanationText = false, trimmed = true)
            parts.translation && limits.translation > 1000 ->
                limits.copy(translation = 1000, trimmed = true)
            parts.passage && limits.passage > 500 ->
                limits.copy(passage = 500, trimmed = true)
            else -> break
        }
        json = snapshotJson(input, parts, limits)
    }
    return json
}

/** Truncates [text] to at most [max] code points. */
private fun cut(text: String, max: Int): String =
    if (text.codePointCount(0, text.length) <= max) {
        text
    } else {
        text.substring(0, text.offsetByCodePoints(0, max))
    }

/**
 * Returns JSONObject.NULL for a null value so that the key is written with a null value instead of
 * being left out.
 */
private fun short(text: String?): Any =
    text?.let { cut(it, MAX_SHORT_LENGTH) } ?: JSONObject.NULL

private fun Int?.orNull(): Any = this ?: JSONObject.NULL

private fun strings(values: List<String>): JSONArray =
    JSONArray(values.map { cut(it, MAX_EXPLANATION_PART_LENGTH) })

/**
 * Has no side effects and depends only on its arguments, so buildReportSnapshot can call it again
 * for each candidate Limits value.
 */
private fun snapshotJson(
    input: LookupReportInput,
    parts: ReportParts,
    limits: Limits,
): JSONObject {
    val snapshot = JSONObject()
        .put("version", REPORT_SNAPSHOT_VERSION)
        .put("surface", input.surface.wire)
        .put(
            "app",
            JSONObject()
                .put("version", short(input.app.versionName))
                .put("code", input.app.versionCode)
                .put("language", short(input.app.language)),
        )
        .put(
            "device",
            JSONObject()
                .put("android", short(input.device.release))
                .put("api", input.device.apiLevel)
                .put("model", short(input.device.model)),
        )
        .put(
            "source",
            JSONObject()
                .put("via", short(input.source.via))
                .put("readerApp", short(input.source.readerApp))
                .put("collectionKind", short(input.source.collectionKind))
                .put("image", short(input.source.image))
                .put("pageKind", short(input.source.pageKind)),
        )
    val dictionary = input.dictionary
    snapshot.put(
        "dictionary",
        if (dictionary == null) {
            JSONObject.NULL
        } else {
            JSONObject()
                .put("version", short(dictionary.version))
                .put("retrievedAt", short(dictionary.retrievedAt))
                .put("entries", dictionary.entryCount.orNull())
                .put("glossLanguage", short(dictionary.glossLanguage))
        },
    )
    if (parts.passage) {
        // Both length and cut use UTF-16 lengths. cut is true only when the code-point truncation
        // shortened the text.
        val text = cut(input.passage.text, limits.passage)
        snapshot.put(
            "passage",
            JSONObject()
                .put("text", text)
                .put("length", input.passage.text.length)
                .put("cut", text.length < input.passage.text.length)
                .put("start", input.passage.start.orNull())
                .put("end", input.passage.end.orNull())
                .put("edited", input.passage.edited),
        )
    }
    if (parts.results) {
        val scan = input.scan
        // Writes a prefix of the entries. entriesOmitted records how many were dropped, and
        // entryCount still gives the full total.
        val kept = scan.entries.take(limits.entries)
        snapshot.put(
            "scan",
            JSONObject()
                .put(
                    "state",
                    when {
                        // A null start gives "none" whatever the value of found. found is only
                        // checked when a start is present.
                        scan.start == null -> "none"
                        scan.found -> "found"
                        else -> "noMatch"
                    },
                )
                .put("start", scan.start.orNull())
                .put("end", scan.end.orNull())
                .put("matched", short(scan.matched))
                .put("entryCount", scan.entries.size)
                .put("entriesOmitted", scan.entries.size - kept.size)
                .put("entries", JSONArray(kept.map(::entryJson))),
        )
    }
    // The explanation is written only inside this block, so turning translation off also leaves
    // out the explanation.
    if (parts.translation) {
        val translation = input.translation
        snapshot.put(
            "translation",
            JSONObject()
                .put("shown", translation.shown)
                .put("state", translation.state)
                .put("engine", short(translation.engine))
                .put("level", short(translation.level))
                .put("model", short(translation.model))
                .put("target", short(translation.target))
                .put("fromPage", translation.fromPage)
                .put("text", translation.text?.let { cut(it, limits.translation) } ?: JSONObject.NULL)
                .put("error", short(translation.error)),
        )
        val explanation = input.explanation
        if (explanation != null) {
            // When explanationText is false, included is null, so text becomes null while state,
            // word and error are still reported.
            val included = explanation.explanation.takeIf { limits.explanationText }
            snapshot.put(
                "explanation",
                JSONObject()
                    .put("state", explanation.state)
                    .put("word", short(explanation.word))
                    .put("error", short(explanation.error))
                    .put(
                        "text",
                        if (included == null) {
                            JSONObject.NULL
                        } else {
                            JSONObject()
                                .put("gloss", cut(included.gloss, MAX_EXPLANATION_PART_LENGTH))
                                .put("meaning", cut(included.meaning, MAX_EXPLANATION_PART_LENGTH))
                                .put("nuance", cut(included.nuance, MAX_EXPLANATION_PART_LENGTH))
                                .put("grammar", cut(included.grammar, MAX_EXPLANATION_PART_LENGTH))
                                .put("sense", short(included.sense))
                        },
                    ),
            )
        }
    }
    // The key is only added when some trimming stage has applied. An untrimmed snapshot has no
    // trimmed key at all.
    if (limits.trimmed) snapshot.put("trimmed", true)
    return snapshot
}

/**
 * Used both to render entries and to estimate their cost in buildReportSnapshot, so the estimate
 * per entry matches the rendered entry. Any match kind other than DERIVED is written as "exact".
 */
private fun entryJson(entry: EntryResult): JSONObject =
    JSONObject()
        .put("id", short(entry.entryId))
        .put("headword", short(entry.headword))
        .put("reading", short(entry.reading))
        .put("match", if (entry.matchKind == MatchKind.DERIVED) "derived" else "exact")
        .put("term", short(entry.term))
        .put("inflections", JSONArray(entry.inflections))
        .put(
            "senses",
            JSONArray(
                entry.senses.map { sense ->
                    JSONObject()
                        .put("index", sense.senseIndex)
                        .put("pos", JSONArray(sense.partOfSpeech))
                        .put("misc", JSONArray(sense.misc))
                        .put("language", sense.glossLanguage)
                        .put("glosses", strings(sense.glosses))
                },
            ),
        )
