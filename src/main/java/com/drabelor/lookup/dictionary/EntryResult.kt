package com.drabelor.lookup.dictionary

/** One dictionary result for a definition panel. */
data class EntryResult(
    val entryId: String,
    val headword: String,
    val reading: String,
    /** Why it matched. */
    val matchKind: MatchKind,
    /** The spelling/reading that justified this entry. */
    val term: String,
    val senses: List<SenseResult>,
    /** Inflected spellings collapsed into this lemma (食べない shown on 食べる). */
    val inflections: List<String> = emptyList(),
)
