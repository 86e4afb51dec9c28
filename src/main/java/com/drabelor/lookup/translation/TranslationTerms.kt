package com.drabelor.lookup.translation

import com.drabelor.lookup.account.AiTerm
import java.security.MessageDigest

/**
 * The keyword terms for one domain, which a terms-aware engine applies as
 * support when translating. Every field is optional.
 */
data class TranslationTerms(
    /** Optional domain title. */
    val title: String? = null,
    /** The domain's terms. */
    val terms: List<AiTerm> = emptyList(),
) {
    /**
     * A blank title with no terms counts as empty, so it signs to "" and the translator never
     * passes it on.
     */
    val isEmpty: Boolean get() = title.isNullOrBlank() && terms.isEmpty()

    /** The plain text of each term. */
    val labels: List<String> get() = terms.map { it.text }

    /**
     * A deterministic SHA-256 signature of [title] + [terms] for the cache key,
     * so any change to the title or to a term's text, written form, translation
     * or note changes the key. Empty when there is nothing to sign.
     */
    fun cacheKey(): String {
        if (isEmpty) return ""
        val raw = buildString {
            append((title ?: "").trim())
            for (term in terms) {
                append('\u0000').append(term.text.trim())
                append('\u0001').append((term.written ?: "").trim())
                append('\u0001').append((term.translation ?: "").trim())
                append('\u0001').append((term.note ?: "").trim())
            }
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // The 32 digest bytes become 64 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
