package com.drabelor.lookup.dictionary

/**
 * Longest-match dictionary lookup over [store]. Each candidate surface is matched exactly
 * and through its deinflections. A deinflection is kept only when its type fits the
 * part of speech of the matched entry.
 */
class DictionaryLookup(
    private val store: DictionaryStore,
    private val tagLabels: Map<String, String> = emptyMap(),
    private val packs: Map<String, GlossPackInfo> = emptyMap(),
    private val maxLength: Int = 16,
    private val maxEntries: Int = 32,
) {

    /** Longest dictionary match starting at [start], or null if nothing matches. */
    fun scan(text: String, start: Int, language: String): ScanResult? {
        // A start on a low surrogate would begin halfway through a pair, so scan never starts
        // there.
        if (start < 0 || start >= text.length || isBreak(text[start]) ||
            text[start].isLowSurrogate()
        ) return null
        var length = 0
        // Length counts UTF-16 units, so a run of surrogate pairs reaches maxLength at half as
        // many characters.
        while (start + length < text.length && length < maxLength &&
            !isBreak(text[start + length])
        ) length++

        // Every candidate length queries its surface and its deinflected terms.
        // One batched query covers every length.
        val candidates = (length downTo 1).mapNotNull { len ->
            val end = start + len
            // A length ending on a high surrogate would cut a pair in two, so that length is
            // skipped.
            if (text[end - 1].isHighSurrogate()) return@mapNotNull null
            val surface = text.substring(start, end)
            val inflections = Deinflect.deinflect(surface)
            Triple(len, surface, inflections)
        }
        // Different lengths can deinflect to the same term, and the set keeps each term to one
        // query key.
        val allTerms = candidates.flatMap { (_, surface, inflections) ->
            listOf(surface) + inflections.map(Deinflect.Deinflection::term)
        }.toSet()
        val rows = store.lookupRows(allTerms).groupBy(LookupRow::term)
        // Candidates run longest first, so the first length with any surviving entry wins over
        // shorter ones.
        for ((length, surface, inflections) in candidates) {
            val matches = matches(surface, inflections, rows)
            val entries = expand(matches, language)
            if (entries.isNotEmpty()) {
                return ScanResult(start, start + length, surface, entries)
            }
        }
        return null
    }

    /** Dictionary match for the exact word span [start, end) — a user selection. */
    fun lookupSpan(text: String, start: Int, end: Int, language: String): ScanResult? {
        // Break characters are trimmed from both ends of the selection; interior
        // characters are kept.
        val (trimmedStart, trimmedEnd) = trimSpan(text, start, end) ?: return null
        val surface = text.substring(trimmedStart, trimmedEnd)
        val inflections = Deinflect.deinflect(surface)
        val allTerms = listOf(surface) + inflections.map(Deinflect.Deinflection::term)
        val rows = store.lookupRows(allTerms.toSet()).groupBy(LookupRow::term)
        val matches = matches(surface, inflections, rows)
        val entries = expand(matches, language).ifEmpty { return null }
        return ScanResult(trimmedStart, trimmedEnd, surface, entries)
    }

    private fun matches(
        surface: String,
        inflections: List<Deinflect.Deinflection>,
        rows: Map<String, List<LookupRow>>,
    ): List<Match> {
        // Exact rows come before derived ones, so they claim result keys and maxEntries slots
        // first.
        val exact = rows[surface].orEmpty().map { Match(it, null) }
        val derived = inflections.flatMap { inflection ->
            rows[inflection.term].orEmpty()
                .map { Match(it, inflection) }
        }
        return exact + derived
    }

    private fun expand(matches: List<Match>, language: String): List<EntryResult> {
        if (matches.isEmpty()) return emptyList()
        val entriesById = store.entries(matches.map { it.row.entryId }.toSet())
        val glossesForPack = packs.keys.associateWith { packId ->
            store.packGlosses(packId, matches.map { it.row.entryId }.toSet())
        }
        // One EntryResult per (entry, variant, reading): a sense applies when its
        // headword and reading restrictions admit that variant and reading.
        val results = LinkedHashMap<String, EntryResult>()
        for (match in matches) {
            // The cap counts distinct keys only; matches that add no result never use up a slot.
            if (results.size >= maxEntries) break
            val row = match.row
            // The NUL separator keeps id, variant and reading apart, so "1"+"23" and "12"+"3" give
            // different keys when no field holds a NUL.
            val key = "${row.entryId}\u0000${row.variant}\u0000${row.reading}"
            // The first match for a key wins, so a derived match never replaces an exact one.
            if (key in results) continue
            val baseEntry = entriesById[row.entryId] ?: continue
            val entry = packs.values.fold(baseEntry) { merged, pack ->
                val glosses = glossesForPack[pack.language].orEmpty()[merged.id].orEmpty()
                    .mapValues { it.value.glosses }
                merged.withGlosses(pack.language, glosses)
            }
            // A deinflection survives only if its type fits one of the entry's parts of speech.
            if (match.deinflection != null) {
                val entryPos = entry.senses.flatMap { it.pos }
                if (!Deinflect.fits(match.deinflection.type, entryPos)) continue
            }
            // An empty variant or reading falls back to the entry's first headword or reading, or
            // to an empty string when there is none.
            val variant = row.variant.ifEmpty { entry.headwords.firstOrNull()?.text.orEmpty() }
            val reading = row.reading.ifEmpty { entry.readings.firstOrNull()?.text.orEmpty() }
            val sensesList = entry.senses.mapNotNull { sense ->
                if (sense.headwordRestrictions.isNotEmpty() &&
                    variant !in sense.headwordRestrictions
                ) return@mapNotNull null
                if (sense.readingRestrictions.isNotEmpty() &&
                    reading !in sense.readingRestrictions
                ) return@mapNotNull null
                val (glosses, glossLanguage) = selectGlosses(sense.glossesByLanguage, language)
                if (glosses.isEmpty()) return@mapNotNull null
                // The pack is found by the language the glosses came from, and reviewed stays null
                // without a pack.
                val pack = packs[glossLanguage]
                val review = pack?.let {
                    glossesForPack[it.language]?.get(entry.id)?.get(sense.index)?.reviewed
                }
                SenseResult(
                    senseIndex = sense.index,
                    glosses = glosses,
                    glossLanguage = glossLanguage,
                    partOfSpeech = sense.pos.map(::label),
                    misc = sense.misc.map(::label),
                    pack = pack,
                    reviewed = review,
                )
            }
            // An entry with no admissible sense is dropped, and the next match for the same key
            // may still be used.
            if (sensesList.isEmpty()) continue
            results[key] = EntryResult(
                entryId = row.entryId,
                headword = variant,
                reading = reading,
                matchKind = if (match.deinflection == null) MatchKind.EXACT else MatchKind.DERIVED,
                term = row.term,
                senses = sensesList,
                inflections = match.deinflection?.reasons.orEmpty(),
            )
        }
        return results.values.toList()
    }

    private fun label(tag: String): String {
        val key = JmdictParser.tagLabel(tag)
        // A tag with no label keeps its tagLabel key.
        return tagLabels[key] ?: key
    }

    private class Match(val row: LookupRow, val deinflection: Deinflect.Deinflection?)

    companion object {
        private const val BREAKS = "。、，．・！？!?,.:;：；「」『』（）()［］[]【】〈〉《》〔〕｛｝{}\"'“”‘’…‥―─〜~　"

        /** True for characters that end a lookup run (whitespace or punctuation). */
        fun isBreak(c: Char): Boolean = c.isWhitespace() || BREAKS.indexOf(c) >= 0

        /**
         * Clamp a selection [start, end) to [text], widen it over split surrogate pairs and
         * trim break characters from both ends. Null when nothing remains.
         */
        fun trimSpan(text: String, start: Int, end: Int): Pair<Int, Int>? {
            var s = start.coerceIn(0, text.length)
            var e = end.coerceIn(s, text.length)
            // Boundaries that fall inside a surrogate pair move outward, so the span keeps whole
            // characters.
            if (s > 0 && s < text.length && text[s].isLowSurrogate()) s--
            if (e < text.length && e > 0 && text[e].isLowSurrogate()) e++
            while (s < e && isBreak(text[s])) s++
            while (e > s && isBreak(text[e - 1])) e--
            return if (s < e) s to e else null
        }

        /** Position of the first queryable character at or after [from], or null. */
        fun firstWordStart(text: String, from: Int = 0): Int? {
            var i = from
            while (i < text.length) {
                // Low surrogates are skipped, so the result always meets scan's start rule.
                if (!isBreak(text[i]) && !text[i].isLowSurrogate()) return i
                i++
            }
            return null
        }
    }
}
