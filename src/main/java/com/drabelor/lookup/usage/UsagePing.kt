/*
 * Posts a prepared JSON body to the /v1/ping path under a base URL with X-Client and JSON
 * content-type headers, and reduces the outcome to a single Boolean.
 */
package com.drabelor.lookup.usage

import com.drabelor.lookup.hosted
import com.drabelor.lookup.translation.HttpRequest
import com.drabelor.lookup.translation.HttpTransport

internal class UsagePing(
    private val baseUrl: String,
    private val client: String,
    private val transport: HttpTransport,
) {
    /** true on 2xx or 400, false otherwise. Never throws. */
    fun send(body: String): Boolean =
        try {
            val response =
                transport.send(
                    HttpRequest(
                        url = hosted("$baseUrl/v1/ping"),
                        method = "POST",
                        headers = mapOf("X-Client" to client, "Content-Type" to "application/json"),
                        body = body,
                    ),
                )
            // A 400 returns true like any 2xx, so a rejected body counts as done; 3xx, other 4xx
            // and 5xx return false, as does any exception thrown by the transport.
            response.status in 200..299 || response.status == 400
        } catch (ignored: Throwable) {
            false
        }
}
