package com.drabelor.lookup.notebook

/** Maximum field lengths, in characters of the trimmed value. */
object EntryLimits {
    const val COLLECTION_NAME: Int = 120
    /**
     * validateDraft applies this one limit to both the word and the headword.
     */
    const val TARGET: Int = 500
    const val READING: Int = 500
    const val TRANSLATION: Int = 20_000
    const val EXPLANATION: Int = 20_000
    const val NOTES: Int = 20_000
    const val PASSAGE: Int = 50_000
    const val SOURCE_TITLE: Int = 500
    const val SOURCE_REFERENCE: Int = 2_000
}
