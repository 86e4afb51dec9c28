package com.drabelor.lookup

/**
 * Pairs a Japanese headword's kanji runs with the corresponding parts of its reading
 * by contiguous-run matching. No morphological analysis: when the runs cannot be
 * matched, the whole reading is put over the whole headword.
 */
object Furigana {

    /**
     * Example: 食べる with reading たべる gives the pattern "(.+?)べる", so 食 gets た and べる gets no ruby.
     */
    fun segments(headword: String, reading: String): List<RubySegment> {
        // No reading, or a reading that only repeats the kana headword: nothing to annotate.
        if (reading.isBlank() || hiragana(reading) == hiragana(headword)) {
            return listOf(RubySegment(headword, null))
        }
        val runs = runs(headword)
        // A kana-only headword whose reading still differs gets the whole reading as one segment.
        if (runs.all { it.kana }) return listOf(RubySegment(headword, reading))

        val pattern = runs.joinToString("") { run ->
            // Kana runs match by script family, like the hiragana comparison above.
            if (run.kana) Regex.escape(hiragana(run.text)) else "(.+?)"
        }
        // A reading that does not fit the headword's kana falls back to a single segment.
        val match = Regex(pattern).matchEntire(hiragana(reading)) ?: return listOf(RubySegment(headword, reading))

        // Capture groups are numbered in run order, so this advances only on non-kana runs.
        var group = 1
        return runs.map { run ->
            if (run.kana) {
                RubySegment(run.text, null)
            } else {
                // Ranges index the normalized copy, which is the reading's length.
                val start = match.groups[group]!!.range.first
                val end = match.groups[group]!!.range.last
                group++
                RubySegment(run.text, reading.substring(start, end + 1))
            }
        }
    }

    private class Run(val text: String, val kana: Boolean)

    /** Normalize katakana to hiragana for matching: カ→か. */
    private fun hiragana(text: String): String = buildString(text.length) {
        for (char in text) {
            // ヵ and ヶ stay in katakana.
            val code = char.code
            val normalized = if (code in 0x30A1..0x30F6 && code != 0x30F5 && code != 0x30F6) {
                (code - 0x60).toChar() // カ→か, リ→り, ユ→ゆ
            } else {
                char
            }
            append(normalized)
        }
    }

    private fun runs(text: String): List<Run> {
        val runs = mutableListOf<Run>()
        var i = 0
        while (i < text.length) {
            val kana = isKana(text[i])
            var j = i + 1
            while (j < text.length && isKana(text[j]) == kana) j++
            runs += Run(text.substring(i, j), kana)
            i = j
        }
        return runs
    }

    /**
     * ヶ and ヵ fall into non-kana runs and share the reading with adjacent kanji; ー joins kana
     * runs.
     */
    private fun isKana(c: Char): Boolean =
        c in 'ぁ'..'ゖ' || (c in 'ァ'..'ヺ' && c != 'ヶ' && c != 'ヵ') || c == 'ー'
}
