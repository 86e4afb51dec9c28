package com.drabelor.lookup.dictionary

/** Read access to the installed dictionary. */
interface DictionaryStore {
    /** Full entries for a set of ids. */
    fun entries(ids: Collection<String>): Map<String, JmdictEntry>
    /** Candidate matches for any of [terms] as written forms or readings. */
    fun lookupRows(terms: Collection<String>): List<LookupRow>
    /** Translations from the installed [language] pack for [ids], keyed by id and
     *  sense index. Empty by default. */
    fun packGlosses(language: String, ids: Collection<String>): Map<String, Map<Int, PackSense>>
        = emptyMap()
}
