package com.drabelor.lookup.translation

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * Runs translations through the active [TranslationEngine] and keeps an
 * in-memory LRU cache keyed by (engine, scope, target, terms, text).
 *
 * The engine is resolved per lookup through [engine]. [onUsed] reports each
 * engine call and whether it succeeded.
 */
class Translator(
    private val onUsed: (engineId: String, ok: Boolean) -> Unit = { _, _ -> },
    private val engine: () -> TranslationEngine,
) {
    private val lock = Mutex()
    // The map is in access order, so each get moves an entry to the end and the least recently
    // used entry is evicted once size passes CACHE_SIZE. Reads change the map too, which is why
    // reads also take the lock.
    private val cache = object : LinkedHashMap<String, String>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > CACHE_SIZE
    }

    val isReady: Boolean get() = engine().isReady

    /**
     * Resolves the active engine once, so the account state and keys its choice reads are loaded
     * by the caller's (background) thread rather than on the next call.
     */
    fun warmUp() {
        engine()
    }

    /** Whether the active engine can use keyword terms. */
    val usesTerms: Boolean get() = engine().usesTerms

    /**
     * A cached translation for [text] under the active engine and terms, or null
     * on a miss. Never calls the engine.
     */
    suspend fun cached(
        text: String,
        target: TranslationLanguage,
        terms: TranslationTerms? = null,
    ): String? {
        val e = engine()
        // The key uses the terms the engine would actually receive, so an engine that ignores
        // terms shares one entry whatever terms the caller passes.
        val key = key(e, text.trim(), target, usedBy(terms, e))
        return lock.withLock { cache[key] }
    }

    /**
     * @param terms the caller-supplied keyword terms, passed on only to engines
     *   that use terms.
     * @param fresh true to bypass the in-memory LRU and fetch from the engine anew,
     *   updating the cache with the new result.
     * @throws TranslationException when the trimmed text exceeds the length cap.
     */
    suspend fun translate(
        text: String,
        target: TranslationLanguage,
        context: List<String> = emptyList(),
        kind: String? = null,
        fresh: Boolean = false,
        terms: TranslationTerms? = null,
    ): String {
        val trimmed = text.trim()
        // Selection cap; longer payloads are rejected before any request.
        if (trimmed.length > TRANSLATION_MAX_TEXT_LENGTH) {
            throw TranslationException(TranslationException.Reason.TOO_LONG)
        }
        val e = engine()
        val usedTerms = usedBy(terms, e)
        val key = key(e, trimmed, target, usedTerms)

        // fresh skips only this read; the new result is still stored below.
        if (!fresh) lock.withLock { cache[key] }?.let { return it }

        // No lock is held during the engine call, so concurrent identical misses each reach the
        // engine and the last result written wins.
        val result = try {
            e.translate(trimmed, target, context, kind, usedTerms)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (f: Exception) {
            onUsed(e.id, false)
            throw f
        }
        onUsed(e.id, true)
        lock.withLock { cache[key] = result }
        return result
    }

    /** Non-null only when terms exist, this engine uses terms, and they are not empty. */
    private fun usedBy(terms: TranslationTerms?, e: TranslationEngine): TranslationTerms? =
        terms.takeUnless { it == null || !e.usesTerms || it.isEmpty }

    private fun key(
        e: TranslationEngine,
        text: String,
        target: TranslationLanguage,
        terms: TranslationTerms?,
    ): String = "${e.id}\u0000${e.scope}\u0000${target.code}\u0000${terms?.cacheKey().orEmpty()}\u0000$text"

    private companion object {
        const val CACHE_SIZE = 100
    }
}
