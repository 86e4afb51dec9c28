package com.drabelor.lookup.translation

import java.io.IOException

/** Sends one HTTP request and returns what came back. */
interface HttpTransport {
  /**
   * DeepLEngine maps a SocketTimeoutException to TIMEOUT and other IOExceptions to NETWORK.
   */
  @Throws(IOException::class)
  fun send(request: HttpRequest): HttpResponse
}

/** One request: [body] is sent as UTF-8 when present. */
data class HttpRequest(
  val url: String,
  val method: String,
  val headers: Map<String, String> = emptyMap(),
  val body: String? = null,
)

/** What came back; [headers] have lower-case names. */
class HttpResponse(val status: Int, val body: String, val headers: Map<String, String> = emptyMap())
