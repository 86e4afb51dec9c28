package com.drabelor.lookup.sync

import java.io.IOException

/**
 * Sends one request and reports what came back.
 *
 * Throws [IOException] on I/O failure.
 */
interface HttpTransport {
  /**
   * Declared so Java callers see IOException as a checked exception.
   */
  @Throws(IOException::class)
  fun send(request: HttpRequest): HttpResponse
}
