/*
 * Fakes DeepL, OpenAI-compatible and Anthropic endpoints that accept only KEY and echo the text
 * sent, tagged with the target language or model. Only the DeepL handler runs under the lock,
 * because it alone keeps a character count for each key.
 */
package com.drabelor.lookup.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the translation services a user brings a key for: DeepL's /v2/translate and
 * /v2/usage (reached through `lookup.server`), an OpenAI-compatible server's /chat/completions and
 * /models, and Anthropic's /v1/messages and /v1/models (their base URL settings set to the stub's
 * url). Only [KEY] is accepted (for DeepL also its free form, [KEY]`:fx`); the models are [MODELS].
 * A translation is the passage marked with the target or model; DeepL counts the characters sent.
 */
class EnginesStub {
    private val charactersSent = mutableMapOf<String, Long>()

    fun register(http: HttpServer) {
        http.createContext("/v2/") { synchronized(this) { deepL(it) } }
        http.createContext("/chat/completions") { openAi(it) }
        http.createContext("/models") { openAi(it) }
        http.createContext("/v1/messages") { anthropic(it) }
        http.createContext("/v1/models") { anthropic(it) }
    }

    private fun deepL(exchange: HttpExchange) {
        val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("DeepL-Auth-Key ")
        if (key?.removeSuffix(":fx") != KEY) return exchange.respond(403, JSONObject().put("message", "Wrong key.").toString())
        val used = charactersSent[key] ?: 0L
        when (exchange.requestURI.path) {
            "/v2/usage" -> exchange.respond(200, JSONObject().put("character_count", used).put("character_limit", LIMIT).toString())
            "/v2/translate" -> {
                val body = JSONObject(String(exchange.body()))
                val texts = body.getJSONArray("text").let { array -> (0 until array.length()).map { array.getString(it) } }
                val sent = used + texts.sumOf { it.length }
                if (sent > LIMIT) return exchange.respond(456, JSONObject().put("message", "Quota exceeded.").toString())
                charactersSent[key] = sent
                val target = body.getString("target_lang")
                exchange.respond(200, JSONObject().put("translations", JSONArray(texts.map {
                    // The detected language is always JA, whatever the text, where DeepL detects
                    // it.
                    JSONObject().put("detected_source_language", "JA").put("text", "[$target] $it")
                })).toString())
            }
            else -> exchange.respond(404, JSONObject().put("message", "Not found.").toString())
        }
    }

    private fun openAi(exchange: HttpExchange) {
        val auth = exchange.requestHeaders.getFirst("Authorization")
        // A request with no Authorization header passes here, though OpenAI's own API refuses it
        // with 401.
        if (auth != null && auth != "Bearer $KEY") return exchange.openAiError(401, "Incorrect API key provided.")
        if (exchange.requestURI.path == "/models") {
            return exchange.respond(200, JSONObject().put("data", JSONArray(MODELS.map { JSONObject().put("id", it) })).toString())
        }
        val body = JSONObject(String(exchange.body()))
        val model = body.optString("model")
        if (model !in MODELS) return exchange.openAiError(404, "The model `$model` does not exist.")
        val messages = body.getJSONArray("messages")
        // Only a string content is read here, while both real APIs also accept a content array of
        // parts.
        val text = messages.getJSONObject(messages.length() - 1).getString("content").lines().last()
        exchange.respond(200, JSONObject().put("model", model).put("choices", JSONArray().put(JSONObject().put("index", 0)
            .put("message", JSONObject().put("role", "assistant").put("content", "[$model] $text")).put("finish_reason", "stop"))).toString())
    }

    private fun anthropic(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("x-api-key") != KEY) {
            return exchange.anthropicError(401, "authentication_error", "invalid x-api-key")
        }
        if (exchange.requestHeaders.getFirst("anthropic-version") == null) {
            return exchange.anthropicError(400, "invalid_request_error", "anthropic-version: header is required")
        }
        val path = exchange.requestURI.path
        if (path.startsWith("/v1/models")) {
            val id = path.removePrefix("/v1/models").removePrefix("/")
            val model = { name: String -> JSONObject().put("id", name).put("type", "model") }
            return when {
                id.isEmpty() -> exchange.respond(200, JSONObject().put("data", JSONArray(MODELS.map(model))).toString())
                id in MODELS -> exchange.respond(200, model(id).toString())
                else -> exchange.anthropicError(404, "not_found_error", "model: $id")
            }
        }
        val body = JSONObject(String(exchange.body()))
        val model = body.optString("model")
        if (model !in MODELS) return exchange.anthropicError(404, "not_found_error", "model: $model")
        if (!body.has("max_tokens")) return exchange.anthropicError(400, "invalid_request_error", "max_tokens: Field required")
        val messages = body.getJSONArray("messages")
        val text = messages.getJSONObject(messages.length() - 1).getString("content").lines().last()
        exchange.respond(200, JSONObject().put("type", "message").put("role", "assistant").put("model", model)
            .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", "[$model] $text")))
            .put("stop_reason", "end_turn").toString())
    }

    private fun HttpExchange.openAiError(status: Int, message: String) =
        respond(status, JSONObject().put("error", JSONObject().put("message", message)).toString())

    private fun HttpExchange.anthropicError(status: Int, type: String, message: String) = respond(status,
        JSONObject().put("type", "error").put("error", JSONObject().put("type", type).put("message", message)).toString())

    companion object {
        const val KEY = "stub-key"
        val MODELS = listOf("stub-small", "stub-large")
        private const val LIMIT = 500_000L
    }
}
