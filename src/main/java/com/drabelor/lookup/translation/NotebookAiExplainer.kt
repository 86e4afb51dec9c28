/*
 * Explains a word within its passage through the account's AI session, updating credits the same
 * way the translation engine does, and remembers recent explanations in memory. explain trims and
 * validates its input, checks the cache, calls the server outside the lock, updates credits and
 * then stores the result, while cached only reads. Both build the same key, so a hit needs an
 * identical word, reading, passage, target, senses, terms, model version and level.
 */
package com.drabelor.lookup.translation

import com.drabelor.lookup.account.AccountApiException
import com.drabelor.lookup.account.AccountService
import com.drabelor.lookup.account.ExplainSense
import com.drabelor.lookup.account.Explanation

/** Contextual word explanations through notebook AI, kept in a small in-memory cache. */
class NotebookAiExplainer(
    private val account: AccountService,
    private val savedLevel: () -> String? = { null }
) {
    val isOffered: Boolean
        get() = account.status().explainOffered

    val isReady: Boolean
        get() = account.isReadyForAi()

    private val cache = Cache()

    // Context and kind are not part of the key, so an explanation fetched with other context or
    // kind is returned here. The key trims its inputs itself, so raw input may be passed.
    fun cached(
        word: String,
        reading: String?,
        passage: String,
        target: TranslationLanguage,
        senses: List<ExplainSense> = emptyList(),
        terms: TranslationTerms? = null
    ): Explanation? = synchronized(cache) { cache[key(word, reading, passage, target, senses, terms)] }

    suspend fun explain(
        word: String,
        reading: String?,
        passage: String,
        target: TranslationLanguage,
        context: List<String> = emptyList(),
        senses: List<ExplainSense> = emptyList(),
        kind: String? = null,
        terms: TranslationTerms? = null
    ): Explanation {
        val cleanWord = word.trim()
        val cleanPassage = passage.trim()
        // This throws IllegalArgumentException, unlike the passage check below, which throws a
        // TranslationException.
        require(cleanWord.isNotEmpty() && cleanWord.length <= 100) { "The word to explain must be 1 to 100 characters." }
        if (cleanPassage.length > 2_000) throw TranslationException(reason = TranslationException.Reason.TOO_LONG)

        // A reading that is blank or longer than 100 characters becomes null instead of failing
        // the request.
        val cleanReading = reading.usable()
        val levelModel = account.levelModelId(savedLevel())
        val key = key(cleanWord, cleanReading, cleanPassage, target, senses, terms)
        // The return leaves explain from inside the inline synchronized block.
        synchronized(cache) { cache[key]?.let { return it } }

        val result = try {
            account.withSession {
                api, session ->
                api.explain(
                    session, cleanWord, cleanReading, cleanPassage, context.takeLast(5),
                    target.code, levelModel, senses, kind, terms?.title, terms?.terms.orEmpty()
                )
            }
        } catch (e: AccountApiException) {
            e.credits?.let { account.updateCredits(it) }
            throw e
        }
        account.updateCredits(result.credits)
        // Only successful results are cached, so a failed request is retried against the server
        // next time.
        synchronized(cache) { cache[key] = result.explanation }
        return result.explanation
    }

    // All request inputs joined with NUL characters, so explanations are reused only for identical requests.
    private fun key(
        word: String,
        reading: String?,
        passage: String,
        target: TranslationLanguage,
        senses: List<ExplainSense>,
        terms: TranslationTerms?
    ): String = (listOf(
        account.modelVersion(),
        account.levelModelId(savedLevel()).orEmpty(),
        target.code,
        word.trim(),
        reading.usable().orEmpty(),
        passage.trim()
    ) + senses.map { it.toString() } + listOfNotNull(terms?.cacheKey()?.takeIf { it.isNotEmpty() })).joinToString("\u0000")

    // For example, "  abc " becomes "abc", while "   " becomes null.
    private fun String?.usable(): String? = this?.trim()?.takeIf { it.isNotEmpty() && it.length <= 100 }

    // With access order, every get, including the one in cached, moves an entry to the end, so
    // each read changes the map and needs the lock. On the 51st insert the least recently used
    // entry is removed.
    private class Cache : LinkedHashMap<String, Explanation>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Explanation>?): Boolean = size > CACHE_SIZE
    }

    private companion object {
        const val CACHE_SIZE = 50
    }
}
