/*
 * Translates text by posting chat messages to an OpenAI-compatible service and taking the first
 * choice's message content as the result. Settings are read through the options function on every
 * call, so readiness, scope and configuration follow whatever is currently saved. In the SAKURA
 * prompt format, earlier translations from a small per-scope history go into the prompt, and a new
 * pair is remembered only after a non-empty result. The request and error methods turn transport
 * failures, non-2xx statuses and unparseable bodies into a TranslationException with a reason.
 * listModels uses the same request path against /models.
 */
package com.drabelor.lookup.translation

import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.comparisons.naturalOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * LLM translation through an OpenAI-compatible service: `POST {base}/chat/completions`.
 *
 * Always non-streaming.
 */
class OpenAiCompatibleEngine(
    private val options: () -> OpenAiCompatibleOptions,
    private val transport: HttpTransport = UrlConnectionTransport(90_000),
) : TranslationEngine {
    override val id = "openai-compatible"
    override val usesTerms = true

    override val isReady: Boolean
        get() = options().let { it.baseUrl.isNotEmpty() && it.model.isNotEmpty() }

    /** See [OpenAiCompatibleOptions.scope]. */
    override val scope: String get() = options().scope

    /** The source and translation of the most recent lookups, oldest first. */
    private val history = ArrayDeque<Pair<String, String>>()
    private var historyScope = ""

    override suspend fun translate(
        text: String,
        target: TranslationLanguage,
        context: List<String>,
        kind: String?,
        terms: TranslationTerms?,
    ): String {
        // Options are read once here, so the whole call uses one snapshot even if the settings
        // change during the request.
        val current = options()
        if (current.baseUrl.isEmpty() || current.model.isEmpty()) {
            throw TranslationException(TranslationException.Reason.NOT_CONFIGURED, engine = id)
        }

        val sakura = current.promptFormat == OpenAiPromptFormat.SAKURA
        // Only the SAKURA format receives earlier translations; every other format gets an empty
        // list.
        val previous = if (sakura) history(current.scope, text) else emptyList()
        val messages = JSONArray()
        buildOpenAiMessages(text, target, current.prompt, current.promptFormat, previous, terms)
            .forEach { messages.put(JSONObject().put("role", it.role).put("content", it.content)) }
        val body = JSONObject().apply {
            put("model", current.model)
            put("messages", messages)
            put("stream", false)
            current.temperature?.let { put("temperature", it) }
            if (sakura) put("top_p", SAKURA_TOP_P)
        }
        val response = request(
            current.baseUrl,
            "/chat/completions",
            "POST",
            current.apiKey,
            body.toString(),
        )
        // A missing level or non-string content becomes null and then empty. cleanModelOutput may
        // also reduce the text to empty. Both cases are rejected below.
        val output = ((response.optJSONArray("choices")?.optJSONObject(0)
            ?.optJSONObject("message")?.opt("content")) as? String)?.let(::cleanModelOutput).orEmpty()

        if (output.isEmpty()) {
            throw TranslationException(
                TranslationException.Reason.EMPTY,
                engine = id,
                server = current.baseUrl,
            )
        }
        // Remembering happens only after a non-empty result, so failed calls leave the history
        // untouched.
        remember(current.scope, text, output)
        return output
    }

    /**
     * The models a service offers, fetched from `{base}/models`. [apiKey] wins over the saved key;
     * the saved key is only attached for the saved base URL's origin.
     */
    suspend fun listModels(baseUrl: String, apiKey: String? = null): List<String> {
        val base = normalizeOpenAiBaseUrl(baseUrl)
            ?: throw TranslationException(TranslationException.Reason.NOT_CONFIGURED, engine = id)
        // A blank or whitespace-only explicit key counts as absent and falls back to the
        // origin-checked saved key.
        val key = apiKey?.trim()?.takeIf { it.isNotEmpty() } ?: savedKeyFor(base)
        val response = request(base, "/models", "GET", key, null)
        val data = response.optJSONArray("data")
        // A "data" array of "id" entries is read first. Otherwise a "models" array of "name"
        // entries is used. If neither is present, the list is empty.
        val names = if (data != null) {
            (0 until data.length()).map { data.optJSONObject(it)?.opt("id") }
        } else {
            val models = response.optJSONArray("models")
            if (models != null) (0 until models.length()).map { models.optJSONObject(it)?.opt("name") }
            else listOf()
        }
        // Non-string and empty names are dropped, and duplicates are removed. Ties under
        // case-insensitive order fall back to natural order, so "GPT-4" sorts before "gpt-4".
        return names.filterIsInstance<String>().filter { it.isNotEmpty() }.distinct()
            .sortedWith(String.CASE_INSENSITIVE_ORDER.then(naturalOrder()))
    }

    /** The saved key, but only when [baseUrl] has the saved base URL's origin; otherwise empty. */
    private fun savedKeyFor(baseUrl: String): String {
        val current = options()
        return if (current.apiKey.isEmpty()) {
            ""
        } else if (openAiOrigin(baseUrl) == openAiOrigin(current.baseUrl)) {
            current.apiKey
        } else {
            ""
        }
    }

    /**
     * Synchronized together with remember, so concurrent translations never read the deque while
     * it is being changed.
     */
    @Synchronized
    private fun history(scope: String, text: String): List<String> =
        if (scope != historyScope) {
            listOf()
        } else {
            // The entry for the same source text is excluded, so the prompt never carries that
            // text's own earlier translation.
            history.filter { it.first != text }.map { it.second }
        }

    @Synchronized
    private fun remember(scope: String, text: String, translation: String) {
        if (scope != historyScope) {
            history.clear()
            historyScope = scope
        }
        // Removing and re-adding moves a repeated text to the newest slot. For example, history A,
        // B, C followed by B again becomes A, C, B.
        history.removeAll { it.first == text }
        history.addLast(text to translation)
        // Keeps at most three pairs, so adding a fourth drops the oldest.
        while (history.size > HISTORY_SIZE) history.removeFirst()
    }

    private suspend fun request(
        baseUrl: String,
        path: String,
        method: String,
        apiKey: String,
        body: String?,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The transport call and JSON parsing run on the IO dispatcher.
        val headers = mutableMapOf<String, String>()
        if (body != null) headers["Content-Type"] = "application/json"
        if (apiKey.isNotEmpty()) headers["Authorization"] = "Bearer $apiKey"
        val response = try {
            transport.send(HttpRequest("$baseUrl$path", method, headers, body))
        } catch (error: SocketTimeoutException) {
            throw TranslationException(TranslationException.Reason.TIMEOUT, engine = id, server = baseUrl)
        } catch (error: IOException) {
            throw TranslationException(
                TranslationException.Reason.NETWORK,
                detail = error.javaClass.simpleName,
                engine = id,
                server = baseUrl,
            )
        }
        if (response.status !in 200..299) {
            throw error(response, baseUrl)
        }
        try {
            JSONObject(response.body)
        } catch (error: JSONException) {
            throw TranslationException(
                TranslationException.Reason.BAD_RESPONSE,
                engine = id,
                server = baseUrl,
            )
        }
    }

    /**
     * Maps 401 and 403 to KEY_REJECTED, 404 to NOT_FOUND and 429 to RATE_LIMITED; any other status
     * becomes SERVER.
     */
    private fun error(response: HttpResponse, baseUrl: String): TranslationException {
        val reason = when (response.status) {
            401, 403 -> TranslationException.Reason.KEY_REJECTED
            404 -> TranslationException.Reason.NOT_FOUND
            429 -> TranslationException.Reason.RATE_LIMITED
            else -> TranslationException.Reason.SERVER
        }
        // Services shape their error bodies differently; take the first message found, else the raw body.
        val detail = (runCatching { JSONObject(response.body) }.getOrNull()?.let { body ->
            body.opt("error") as? String
                ?: body.optJSONObject("error")?.opt("message") as? String
                ?: body.opt("message") as? String
        } ?: response.body).replace(REPEATED_SPACE, " ").trim().take(300)
        // Whitespace runs in the detail are collapsed to one space, and the text is trimmed and
        // cut to 300 characters. One trailing ".", "!" or "。" is then removed, so "Invalid  key."
        // becomes "Invalid key".
        return TranslationException(
            reason,
            response.status,
            detail.replace(TRAILING_SENTENCE_MARK, ""),
            id,
            baseUrl,
        )
    }

    companion object {
        private const val HISTORY_SIZE = 3
        private val REPEATED_SPACE = Regex("\\s+")
        private val TRAILING_SENTENCE_MARK = Regex("[.!。]$")
    }
}
