package com.drabelor.lookup.sync

import java.io.Closeable
import java.io.InputStream

/**
 * One HTTP response. [close] closes [body], ignoring any failure there, and then runs [onClose].
 */
class HttpResponse(
  val status: Int,
  val contentLength: Long?,
  val body: InputStream,
  private val onClose: () -> Unit = {},
) : Closeable {
  override fun close() {
    runCatching { body.close() }
    // This runs even when closing the body failed, because that failure is swallowed.
    onClose()
  }
}
