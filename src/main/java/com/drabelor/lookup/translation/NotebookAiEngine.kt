/*
 * Translates text through the account's AI session and keeps the account's credit balance in step
 * with every server reply, including failed ones. Readiness, scope and the level model are read
 * from the account on each access, so a changed saved level applies to the next call without
 * rebuilding the engine.
 */
package com.drabelor.lookup.translation

import com.drabelor.lookup.account.AccountApiException
import com.drabelor.lookup.account.AccountService

/** Translation through notebook AI, updating the account's credits after each call. */
class NotebookAiEngine(
    private val account: AccountService,
    private val savedLevel: () -> String? = { null }
) : TranslationEngine {
    override val id = "notebook-ai"
    override val usesTerms = true

    override val isReady: Boolean
        get() = account.isReadyForAi()

    override val scope: String
        get() = listOfNotNull(account.modelVersion(), account.levelModelId(savedLevel())).joinToString("\u0000")

    override suspend fun translate(
        text: String,
        target: TranslationLanguage,
        context: List<String>,
        kind: String?,
        terms: TranslationTerms?
    ): String {
        val levelModel = account.levelModelId(savedLevel())
        val result = try {
            account.withSession {
                api, session ->
                api.translate(
                    session, text, context.takeLast(5), target.code, levelModel, kind,
                    terms?.title, terms?.terms.orEmpty()
                )
            }
        } catch (e: AccountApiException) {
            // An error reply can still carry a balance, which is applied before rethrowing so the
            // stored credits match the server.
            e.credits?.let { account.updateCredits(it) }
            throw e
        }
        account.updateCredits(result.credits)

        // A reply that is empty or only whitespace after trimming raises EMPTY instead of
        // returning a blank translation.
        return result.translation.trim().takeIf { it.isNotEmpty() } ?: throw TranslationException(
            reason = TranslationException.Reason.EMPTY,
            engine = id
        )
    }

}
