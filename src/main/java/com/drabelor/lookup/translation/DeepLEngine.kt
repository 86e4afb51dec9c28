/*
 * Translates Japanese text through the DeepL API and reads the key's character usage. Both public
 * calls go through request, which picks the free or paid host from the key, runs on the IO
 * dispatcher and parses the reply as JSON. Every failure becomes a TranslationException with a
 * reason. Options are read again on each call.
 */
package com.drabelor.lookup.translation

import com.drabelor.lookup.hosted
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The DeepL API engine. The user supplies a key; it is the same `TranslationEngine` as the
 * others. It sends only the sentence being translated and the target: no books, terms, or
 * history.
 */
class DeepLEngine(
  private val options: () -> DeepLOptions,
  private val transport: HttpTransport = UrlConnectionTransport(),
) : TranslationEngine {

  override val id: String = DEEPL_ENGINE_ID

  /**
   * Only checks that a key is present, not that DeepL accepts it.
   */
  override val isReady: Boolean get() = options().apiKey.isNotEmpty()

  /** The settings that change DeepL's output, as `variant|formality`. */
  override val scope: String
    get() {
      val current = options()
      return current.englishVariant.code + "|" + current.formality.code
    }

  override suspend fun translate(
    text: String,
    target: TranslationLanguage,
    context: List<String>,
    kind: String?,
    terms: TranslationTerms?,
  ): String {
    val current = options()
    if (current.apiKey.isEmpty()) throw TranslationException(TranslationException.Reason.NO_KEY)

    val body = JSONObject()
      .put("text", JSONArray().put(text))
      .put("source_lang", "JA")
      .put("target_lang", deepLTargetLanguage(target, current.englishVariant))
      .put("preserve_formatting", true)
    // DEFAULT leaves the field out of the request.
    if (current.formality != DeepLFormality.DEFAULT) {
      body.put("formality", current.formality.code)
    }

    val reply = request(current.apiKey, "/v2/translate", "POST", body.toString())
    // Only the first translation is used; a missing array or object, non-string text, or text that
    // is blank after trimming all end as BAD_RESPONSE.
    val translated = reply.optJSONArray("translations")?.optJSONObject(0)?.opt("text") as? String
    return translated?.trim()?.takeIf { it.isNotEmpty() }
      ?: throw TranslationException(TranslationException.Reason.BAD_RESPONSE)
  }

  /** GET /v2/usage. The key is the parameter, falling back to the saved one. */
  suspend fun usage(apiKey: String? = null): DeepLUsage {
    // A null or blank argument falls back to the saved key; a given key is trimmed first.
    val key = apiKey?.trim()?.takeIf { it.isNotEmpty() } ?: options().apiKey
    if (key.isEmpty()) throw TranslationException(TranslationException.Reason.NO_KEY)
    val reply = request(key, "/v2/usage", "GET", body = null)
    // Missing fields read as 0.
    return DeepLUsage(
      characterCount = reply.optLong("character_count", 0),
      characterLimit = reply.optLong("character_limit", 0),
    )
  }

  private suspend fun request(
    apiKey: String,
    path: String,
    method: String,
    body: String?,
  ): JSONObject = withContext(Dispatchers.IO) {
    val headers = mutableMapOf("Authorization" to "DeepL-Auth-Key $apiKey")
    if (body != null) headers["Content-Type"] = "application/json"
    // The timeout catch must come first, since SocketTimeoutException is an IOException and would
    // otherwise be reported as NETWORK.
    val response = try {
      transport.send(HttpRequest(hosted(deepLServer(apiKey) + path), method, headers, body))
    } catch (e: SocketTimeoutException) {
      throw TranslationException(TranslationException.Reason.TIMEOUT)
    } catch (e: IOException) {
      throw TranslationException(TranslationException.Reason.NETWORK, detail = e.message ?: "")
    }
    // Any status outside 200..299 is turned into an exception by error.
    if (response.status !in 200..299) throw error(response)
    try {
      JSONObject(response.body)
    } catch (e: JSONException) {
      throw TranslationException(TranslationException.Reason.BAD_RESPONSE)
    }
  }

  private fun error(response: HttpResponse): TranslationException {
    val reason = when (response.status) {
      401, 403 -> TranslationException.Reason.KEY_REJECTED
      429 -> TranslationException.Reason.RATE_LIMITED
      456 -> TranslationException.Reason.QUOTA
      else -> TranslationException.Reason.SERVER
    }
    val body = try {
      JSONObject(response.body)
    } catch (e: Throwable) {
      null
    }
    // Prefers the JSON message, then detail; a non-JSON body is used raw, while JSON with neither
    // field gives an empty detail.
    val detail = (body?.opt("message") as? String)
      ?: (body?.opt("detail") as? String)
      ?: if (body == null) response.body else ""
    // For example "Too  many\nrequests." becomes "Too many requests": whitespace runs collapse,
    // the text is trimmed and cut to 200 characters, then a trailing period and then a trailing
    // "!" are dropped.
    val snippet = detail.replace(Regex("\\s+"), " ").trim()
      .take(200).removeSuffix(".").removeSuffix("!")
    return TranslationException(reason, response.status, snippet)
  }
}
