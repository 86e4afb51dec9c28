package com.drabelor.lookup.notebook

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** The notebook payload's timestamp format: ISO-8601 UTC with millisecond precision. */
object Timestamps {
    /**
     * Always three fraction digits and a literal Z in UTC, which Instant.parse reads back.
     */
    private val format: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /** The current instant, formatted. */
    fun now(): String = format.format(Instant.now())

    fun of(instant: Instant): String = format.format(instant)
}
