package com.drabelor.lookup.translation

import com.drabelor.lookup.account.AccountApiException
import org.json.JSONException

/**
 * A machine-translation backend. Failures are exceptions, not sentinel values.
 */
interface TranslationEngine {
    /** Identifier of this engine. */
    val id: String

    /** The scope this engine covers. */
    val scope: String

    /** Whether translation can be attempted right now. */
    val isReady: Boolean

    /**
     * @param text the text to translate.
     * @param target the language to translate into.
     * @param context the sentence (or surrounding sentences) it came from.
     * @param kind the kind of translation requested, if any.
     * @param terms the current entry's recurring names/vocabulary.
     */
    @Throws(AccountApiException::class, TranslationException::class, JSONException::class)
    suspend fun translate(
        text: String,
        target: TranslationLanguage,
        context: List<String> = emptyList(),
        kind: String? = null,
        terms: TranslationTerms? = null,
    ): String

    /** Whether this engine makes use of [TranslationTerms]. */
    val usesTerms: Boolean get() = false
}
