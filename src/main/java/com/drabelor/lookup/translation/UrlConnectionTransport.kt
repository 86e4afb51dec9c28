/*
 * Sends one HttpRequest over HttpURLConnection and turns the reply into an HttpResponse, applying
 * the same timeout to connecting and to each read. An optional onTiming callback receives three
 * elapsed-millisecond marks from one start time, plus byte counts and the status. The connection
 * is disconnected whether send returns or throws.
 */
package com.drabelor.lookup.translation

import java.net.HttpURLConnection
import java.net.URL

/**
 * [HttpTransport] backed by HttpURLConnection, with connect/read timeouts so a
 * stalled endpoint doesn't block the request forever. Request bodies stream
 * with a fixed Content-Length.
 */
class UrlConnectionTransport(
    private val timeoutMs: Int = 20_000,
    private val onTiming: ((HttpRequest, HttpTimings) -> Unit)? = null,
) : HttpTransport {

    override fun send(request: HttpRequest): HttpResponse {
        val t0 = System.nanoTime()
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.requestMethod = request.method
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val body = request.body?.toByteArray()
            if (body != null) {
                connection.doOutput = true
                // Fixed-length mode streams the body without buffering it and declares the exact
                // byte count up front.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val bodySentMs = elapsedMs(t0)
            // Reading responseCode blocks until the status line and headers arrive, so the next
            // mark approximates time to first byte.
            val code = connection.responseCode
            val headersMs = elapsedMs(t0)
            // Non-2xx replies carry their body on errorStream, which may be null, hence the
            // empty-array fallback below.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            // The status line sits under a null name and is dropped, and repeated headers keep
            // only their last value, keyed in lowercase.
            val headers = connection.headerFields
                .mapNotNull { (name, values) -> name?.lowercase()?.to(values.lastOrNull().orEmpty()) }
                .toMap()
            onTiming?.invoke(
                request,
                HttpTimings(
                    sentMs = bodySentMs,
                    firstByteMs = headersMs,
                    totalMs = elapsedMs(t0),
                    bytesSent = body?.size ?: 0,
                    bytesReceived = bytes.size,
                    status = code,
                ),
            )
            return HttpResponse(code, String(bytes), headers)
        } finally {
            connection.disconnect()
        }
    }

    private fun elapsedMs(t0: Long): Long = (System.nanoTime() - t0) / 1_000_000
}
