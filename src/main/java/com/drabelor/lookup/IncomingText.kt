package com.drabelor.lookup

import kotlin.math.abs

/**
 * Interprets the intents other apps send to a dictionary:
 *  - `android.intent.action.PROCESS_TEXT` (the system text-selection menu)
 *  - `android.intent.action.SEND`
 *  - `aard2.lookup`
 *  - ColorDict's `colordict.intent.action.SEARCH`
 */
object IncomingText {
    /** Longest text kept; longer input is truncated. */
    const val MAX_LENGTH = 2000

    /**
     * Needs a kanji (or 々〆〇ヶヵ) right before it, with matching ASCII or full-width parentheses:
     * 漢字(かんじ) becomes 漢字, but 「ね(ね)」 or a mixed "(かな）" stays.
     */
    private val inlineReading =
        Regex("(?<=[\\u3400-\\u4DBF\\u4E00-\\u9FFF\\uF900-\\uFAFF々〆〇ヶヵ])(?:\\([ぁ-ゖゝゞァ-ヺー-ヾ]+\\)|（[ぁ-ゖゝゞァ-ヺー-ヾ]+）)")

    const val ACTION_PROCESS_TEXT = "android.intent.action.PROCESS_TEXT"
    const val EXTRA_PROCESS_TEXT = "android.intent.extra.PROCESS_TEXT"

    const val ACTION_SEND = "android.intent.action.SEND"
    const val EXTRA_TEXT = "android.intent.extra.TEXT"

    const val ACTION_AARD2 = "aard2.lookup"
    const val EXTRA_QUERY = "query"

    const val ACTION_COLORDICT = "colordict.intent.action.SEARCH"
    const val EXTRA_COLORDICT_QUERY = "EXTRA_QUERY"

    /**
     * Returns the text to look up, or null when the action carries none. The extras are
     * read from whichever keys the action implies; a null or unknown action tries them all.
     */
    fun from(action: String?, extra: (String) -> CharSequence?): String? {
        val keys = when (action) {
            ACTION_PROCESS_TEXT -> listOf(EXTRA_PROCESS_TEXT)
            ACTION_SEND -> listOf(EXTRA_TEXT)
            // Tries the lowercase key first, then the uppercase one.
            ACTION_AARD2 -> listOf(EXTRA_QUERY, "EXTRA_QUERY")
            ACTION_COLORDICT -> listOf(EXTRA_COLORDICT_QUERY, EXTRA_QUERY)
            else -> listOf(EXTRA_PROCESS_TEXT, EXTRA_TEXT, EXTRA_COLORDICT_QUERY, EXTRA_QUERY)
        }
        // Blank extras fall through to the next key. The first key with non-blank text wins.
        val raw = keys.firstNotNullOfOrNull { extra(it)?.toString()?.takeIf(String::isNotBlank) }
            ?: return null
        return clean(raw)
    }

    /**
     * Sanitizes the string:
     *  - kana readings in parentheses right after kanji are dropped
     *  - whitespace around line breaks is collapsed and the ends are trimmed
     *  - overly long input is truncated (on a whole code point, never mid-pair)
     */
    fun clean(raw: String): String? {
        val sanitized = tidy(raw)
        if (sanitized.isEmpty()) return null
        if (sanitized.length <= MAX_LENGTH) return sanitized
        // Never split a surrogate pair: drop a trailing high surrogate.
        val end = if (sanitized[MAX_LENGTH - 1].isHighSurrogate()) MAX_LENGTH - 1 else MAX_LENGTH
        return sanitized.substring(0, end)
    }

    /** Reading and whitespace sanitation only — no length policy. */
    private fun tidy(raw: String): String {
        // A kana reading in parentheses after kanji is ruby, not part of the selected text.
        val withoutReadings = inlineReading.replace(raw, "")
        return withoutReadings
            .replace(Regex("[ \\t]*(\\r\\n?|\\n)[ \\t\\r\\n]*"), "\n")
            .trim()
    }

    /** Whether the edit inserted two or more characters at once, as a paste does. */
    fun pasted(before: String, after: String): Boolean =
        inserted(before, after).length >= 2

    /** Whether the edit inserted a lone line break. */
    fun lineBreakTyped(before: String, after: String): Boolean =
        inserted(before, after) == "\n"

    private fun inserted(before: String, after: String): String {
        var prefix = 0
        while (prefix < before.length && prefix < after.length && before[prefix] == after[prefix]) {
            prefix++
        }
        var suffix = 0
        // Bounded by the length left after the prefix, so the two never overlap. "aa"→"aaa" gives
        // prefix 2, suffix 0, inserted "a".
        while (suffix < before.length - prefix && suffix < after.length - prefix &&
            before[before.length - 1 - suffix] == after[after.length - 1 - suffix]) {
            suffix++
        }
        // A pure deletion yields "", which counts as neither a paste nor a typed line break.
        return after.substring(prefix, after.length - suffix)
    }

    /**
     * Where [word] occurs in [sentence] — the occurrence starting nearest [hint] — or
     * null when it does not occur or is empty.
     */
    fun findInSentence(sentence: String, word: String, hint: Int = 0): Int? {
        if (word.isEmpty()) return null
        var best: Int? = null
        var i = sentence.indexOf(word)
        while (i >= 0) {
            // Strict < keeps the earlier occurrence on a tie. With hint 5 and occurrences at 3 and
            // 7, the result is 3.
            if (best == null || abs(i - hint) < abs(best - hint)) best = i
            // Restarting at i + 1 also finds overlapping occurrences.
            i = sentence.indexOf(word, i + 1)
        }
        return best
    }
}
