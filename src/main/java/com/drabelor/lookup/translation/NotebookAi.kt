package com.drabelor.lookup.translation

import com.drabelor.lookup.account.AccountService
import com.drabelor.lookup.account.AccountStatus
import com.drabelor.lookup.account.AiLevel
import com.drabelor.lookup.account.ExplainSense
import com.drabelor.lookup.dictionary.EntryResult

/**
 * AI work needs all three: the account is available, not signed out, and not waiting on a sign-in.
 */
internal fun AccountService.isReadyForAi(): Boolean {
    val current = status()
    return current.available && current.state != AccountStatus.State.SIGNED_OUT && !current.needsSignIn
}

/**
 * Returns the intelligence tier a learner can choose, or null when there is
 * no real choice to make. A saved pick that is absent or no longer offered
 * falls back to the first tier.
 */
fun chosenAiLevel(levels: List<AiLevel>, saved: String?): AiLevel? {
    // With zero or one tier there is nothing to pick, so first() below always has an element.
    if (levels.size < 2) return null
    return levels.firstOrNull { it.id == saved } ?: levels.first()
}

/** The model to send a request as, or null when there is no tier to choose. */
internal fun AccountService.levelModelId(savedLevel: String?): String? =
    chosenAiLevel(status().aiLevels, savedLevel)?.modelId

/**
 * Choices offered by the explanation picker and paired with the dictionary entry
 * each one came from. The entry provides the word and reading the learner saw;
 * the sense still identifies the exact meaning being explained.
 *
 * Oversized dictionary text is bounded before the add-on sees it, and senses
 * without content are not offered — an empty choice would have nothing to
 * explain.
 */
fun senseChoices(entries: List<EntryResult>): List<SenseChoice> {
    // At most 3 entries of 8 senses each, so ids run from a1 to c8 and never exceed the 24 kept.
    return entries.take(EXPLAIN_SENSE_ENTRIES).flatMapIndexed { entryIndex, entry ->
        val headword = entry.headword.trim().ifEmpty { entry.term.trim() }.take(100)
        // A skipped entry still uses its letter: if the second entry has no headword, the ids go
        // a1.., c1...
        if (headword.isEmpty()) return@flatMapIndexed emptyList()
        val reading = entry.reading.trim().take(100).ifEmpty { null }
        entry.senses.take(EXPLAIN_SENSES_PER_ENTRY).mapIndexedNotNull { senseIndex, sense ->
            val gloss = sense.glosses.joinToString("; ").trim().take(300)
            if (gloss.isEmpty()) return@mapIndexedNotNull null
            SenseChoice(
                request = ExplainSense(
                    // Entry letter plus 1-based sense number, e.g. "a1", "b3".
                    id = "${('a' + entryIndex)}${senseIndex + 1}",
                    headword = headword,
                    reading = reading,
                    pos = sense.partOfSpeech.joinToString(", ")
                        .trim()
                        .take(300)
                        .ifEmpty { null },
                    meaning = gloss,
                ),
                entry = entry,
                sense = sense,
            )
        }
    }.take(24)
}

// Layout constants for composing the explain request.
private const val EXPLAIN_SENSE_ENTRIES = 3
private const val EXPLAIN_SENSES_PER_ENTRY = 8

/**
 * Text to send for AI work from the saved passage plus the looked-up word's
 * offsets in it, cut to at most [max] characters around the word.
 */
fun passageAround(passage: String, start: Int, end: Int, max: Int = 2000): String {
    if (passage.length <= max) return passage
    val len = end - start
    // E.g. max 2000 and a 10-character word leave room 1990, so the window starts 995 characters
    // before the word. A word longer than max leaves no room.
    val room = max - len.coerceIn(0, max)
    // The clamp keeps the whole window inside the passage; the upper bound is positive because the
    // passage is longer than max here.
    val begin = (start - room / 2).coerceIn(0, passage.length - max)
    // Never split a surrogate pair.
    val finish = begin + max
    // Dropping a half pair at either edge can leave the result one or two characters short of max.
    return passage.substring(
        if (begin > 0 && passage[begin].isLowSurrogate()) begin + 1 else begin,
        if (finish < passage.length && passage[finish].isLowSurrogate()) finish - 1 else finish,
    )
}

internal const val NOTEBOOK_AI_ENGINE_ID = "notebook-ai"
