package com.drabelor.lookup.translation

import com.drabelor.lookup.account.AccountApiException
import com.drabelor.lookup.account.AccountErrorKind
import com.drabelor.lookup.account.AccountService
import com.drabelor.lookup.account.OCR_IMAGE_UNREADABLE
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Reads a page image through Notebook AI (text and translation per bubble), updating the
 * account's credits after each call. Readings run on [scope], so one outlives the screen that
 * asked for it, and the last few answers are kept in [answers].
 */
class NotebookAiReader(
    private val account: AccountService,
    private val scope: CoroutineScope,
) {
    /** Answers by the key they were asked under; guarded by this reader. */
    internal val answers: MutableMap<String, PageAnswer> = LruAnswerCache()

    /** Reads [image] in the background, keeping the answer under [key]. */
    fun read(
        key: String,
        image: ByteArray?,
        target: TranslationLanguage,
        kind: String,
        terms: TranslationTerms,
    ): Deferred<PageAnswer> = scope.async {
        ReadingAnswerTask(this@NotebookAiReader, image, target, kind, terms, this@NotebookAiReader, key).read()
    }

    /** One OCR call; a null [image] is one that could not be prepared. */
    suspend fun send(
        image: ByteArray?,
        target: TranslationLanguage,
        kind: String,
        terms: TranslationTerms,
    ): PageAnswer {
        if (image == null) {
            throw AccountApiException(AccountErrorKind.OTHER, "The image could not be read.", OCR_IMAGE_UNREADABLE)
        }
        val result = try {
            account.withSession { api, session ->
                api.ocrPage(session, image, target.code, kind, terms.title, terms.terms)
            }
        } catch (e: AccountApiException) {
            // Credits reported with a failed call are still applied before the error is rethrown.
            e.credits?.let { account.updateCredits(it) }
            throw e
        }
        account.updateCredits(result.credits)
        return PageAnswer(result.bubbles, target, result.kind)
    }
}
