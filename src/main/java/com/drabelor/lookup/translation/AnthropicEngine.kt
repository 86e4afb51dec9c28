/*
 * Sends translation requests and health checks to an Anthropic-style Messages server and turns
 * each failure into a TranslationException. translate builds a JSON body from options read fresh
 * on each call and passes it to request. request runs the transport on the IO dispatcher, maps
 * timeouts and I/O errors, and hands non-2xx replies to error, which picks a reason and a cleaned
 * message. The reply's text blocks are then joined and trimmed. check reuses request with either a
 * model lookup or a one-token message.
 */
package com.drabelor.lookup.translation

import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Translation engine using the Anthropic Messages API (native wire format,
 * non-streaming), with structured [TranslationException] failures.
 */
class AnthropicEngine(
    private val options: () -> AnthropicOptions,
    private val transport: HttpTransport = UrlConnectionTransport(),
) : TranslationEngine {

    /**
     * Same string as ANTHROPIC_ENGINE_ID; it tags every exception thrown here.
     */
    override val id = "anthropic"

    /** Glossary terms are prepended to the user message. */
    override val usesTerms = true

    /**
     * The built-in Anthropic server is scoped by model only; any other
     * server by base URL plus model.
     */
    override val scope: String get() {
        val opts = options()
        return if (isAnthropicServer(opts.baseUrl)) opts.model else "${opts.baseUrl}\u0000${opts.model}"
    }

    /**
     * Only emptiness is checked here, not the isValidAnthropicKey format rules.
     */
    override val isReady: Boolean get() = options().apiKey.isNotEmpty()

    override suspend fun translate(
        text: String,
        target: TranslationLanguage,
        context: List<String>,
        kind: String?,
        terms: TranslationTerms?,
    ): String {
        // Options are read once, so the key, URL and model used for this call stay consistent even
        // if the settings change mid-request.
        val opts = options()
        if (opts.apiKey.isEmpty()) throw TranslationException(TranslationException.Reason.NO_KEY, engine = id)
        // The glossary section is placed directly before the text with no separator added; null
        // terms leave the text alone.
        val body = JSONObject()
            .put("model", opts.model)
            .put("max_tokens", ANTHROPIC_MAX_TOKENS)
            .put("system", anthropicSystemPrompt(target))
            .put(
                "messages",
                JSONArray().put(
                    JSONObject()
                        .put("role", "user")
                        .put("content", (terms?.promptSection(target) ?: "") + text),
                ),
            )
        val json = request(opts.baseUrl, "/v1/messages", "POST", opts.apiKey, body.toString())
        val content = json.optJSONArray("content")
            ?: throw TranslationException(TranslationException.Reason.BAD_RESPONSE, engine = id)
        // Only blocks whose type is "text" count, and entries that are not objects are dropped;
        // text blocks "Hel" and "lo " give "Hello".
        val out = (0 until content.length())
            .mapNotNull { content.optJSONObject(it) }
            .filter { it.optString("type") == "text" }
            .joinToString("") { it.optString("text") }
            .trim()
        if (out.isEmpty()) throw TranslationException(TranslationException.Reason.EMPTY, engine = id)
        return out
    }

    /**
     * Health check: on Anthropic's own server, looks the model up
     * (`GET /v1/models/{model}`); on any other server, sends a one-token
     * completion.
     */
    suspend fun check(baseUrl: String, model: String, key: String) {
        if (isAnthropicServer(baseUrl)) {
            // The model name is appended to the path as is. The reply body is ignored: success
            // means request threw nothing.
            request(baseUrl, "/v1/models/" + model, "GET", key.trim(), null)
            return
        }
        val body = JSONObject()
            .put("model", model)
            .put("max_tokens", 1)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "Hi")))
        // Success here is only a 2xx status with a body that parses as JSON; the one token
        // returned is not inspected.
        request(baseUrl, "/v1/messages", "POST", key.trim(), body.toString())
    }

    private suspend fun request(baseUrl: String, path: String, method: String, apiKey: String, body: String?): JSONObject =
        withContext(Dispatchers.IO) {
            val headers = buildMap {
                put("x-api-key", apiKey)
                // Servers other than Anthropic's own also get a bearer token.
                if (!isAnthropicServer(baseUrl)) put("authorization", "Bearer $apiKey")
                put("anthropic-version", ANTHROPIC_VERSION)
                if (body != null) put("content-type", "application/json")
            }
            val res = try {
                // SocketTimeoutException is a subclass of IOException, so it must be caught first
                // or timeouts would be reported as NETWORK.
                transport.send(HttpRequest("$baseUrl$path", method, headers, body))
            } catch (_: SocketTimeoutException) {
                throw TranslationException(TranslationException.Reason.TIMEOUT, engine = id, server = baseUrl)
            } catch (e: IOException) {
                throw TranslationException(TranslationException.Reason.NETWORK, engine = id, server = baseUrl, detail = e.javaClass.simpleName)
            }
            if (res.status !in 200..299) throw error(res, baseUrl)
            try {
                JSONObject(res.body)
            } catch (_: JSONException) {
                throw TranslationException(TranslationException.Reason.BAD_RESPONSE, engine = id, server = baseUrl)
            }
        }

    private fun error(res: HttpResponse, baseUrl: String): TranslationException {
        val reason = when (res.status) {
            401 -> TranslationException.Reason.KEY_REJECTED
            403 -> TranslationException.Reason.KEY_REJECTED
            404 -> TranslationException.Reason.NOT_FOUND
            429 -> TranslationException.Reason.RATE_LIMITED
            else -> TranslationException.Reason.SERVER
        }
        // Falls back to the raw body when it is not JSON or has no non-empty error.message.
        val detail = runCatching {
            JSONObject(res.body).optJSONObject("error")?.optString("message")?.takeIf { it.isNotEmpty() }
        }.getOrNull() ?: res.body
        // Collapse whitespace, cap the length and drop a trailing full stop.
        val cleaned = Regex("\\s+").replace(detail, " ").trim().take(300)
            .replace(Regex("[.!\u3002]$"), "")
        // For example, a 429 with body {"error":{"message":"Slow down."}} yields RATE_LIMITED with
        // detail "Slow down".
        return TranslationException(reason, res.status, cleaned, id, baseUrl)
    }
}
