package com.drabelor.lookup.translation

/**
 * One request's timeline in milliseconds, with the bytes sent and received and the status.
 */
class HttpTimings(
  val sentMs: Long,
  val firstByteMs: Long,
  val totalMs: Long,
  val bytesSent: Int,
  val bytesReceived: Int,
  val status: Int,
)
