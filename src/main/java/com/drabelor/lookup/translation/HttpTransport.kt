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
