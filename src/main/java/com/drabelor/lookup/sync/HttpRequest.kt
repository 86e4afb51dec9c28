package com.drabelor.lookup.sync

/** One HTTP request for [HttpTransport]; [body] is null for none. */
class HttpRequest(
  val method: String,
  val url: String,
  val headers: Map<String, String>,
  val body: ByteArray?,
)
