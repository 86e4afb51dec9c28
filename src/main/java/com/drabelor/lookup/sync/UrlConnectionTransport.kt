package com.drabelor.lookup.sync

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * [HttpTransport] over HttpURLConnection. The body streams back unread; closing the response
 * disconnects. Non-2xx answers come back as responses, with the error body.
 */
class UrlConnectionTransport(
  private val connectTimeoutMs: Int = 20_000,
  private val readTimeoutMs: Int = 60_000,
) : HttpTransport {

  override fun send(request: HttpRequest): HttpResponse {
    val connection = URL(request.url).openConnection() as HttpURLConnection
    try {
      connection.connectTimeout = connectTimeoutMs
      connection.readTimeout = readTimeoutMs
      // HttpURLConnection refuses PATCH on the JVM, so it goes as POST with Google's override header.
      if (request.method == "PATCH") {
        connection.requestMethod = "POST"
        connection.setRequestProperty("X-HTTP-Method-Override", "PATCH")
      } else {
        connection.requestMethod = request.method
      }
      request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
      request.body?.let { body ->
        connection.doOutput = true
        connection.setFixedLengthStreamingMode(body.size)
        connection.outputStream.use { it.write(body) }
      }
      val status = connection.responseCode
      val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
        ?: ByteArrayInputStream(ByteArray(0))
      val length = connection.contentLengthLong.takeIf { it >= 0 }
      return HttpResponse(status, length, body) { connection.disconnect() }
    } catch (error: Exception) {
      connection.disconnect()
      throw error
    }
  }
}
