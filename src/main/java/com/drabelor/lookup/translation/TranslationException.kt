package com.drabelor.lookup.translation

/**
 * A translation that did not happen, with the reason for it.
 */
class TranslationException(
    val reason: Reason,
    val status: Int = 0,
    /** A provider error text, when one was returned. */
    val detail: String = "",
    /** The engine that failed. */
    val engine: String = "",
    /** The server involved in the failure. */
    val server: String = "",
) : Exception("$reason $status $detail".trim()) {

    /**
     * The exception message joins reason, status and detail with spaces, for example "RATE_LIMITED
     * 429". Because status defaults to 0, a bare reason reads "NO_KEY 0".
     */
    enum class Reason {
        /** No API key. */
        NO_KEY,
        /** The engine is not configured. */
        NOT_CONFIGURED,
        /** The provider rejected the key. */
        KEY_REJECTED,
        /** The requested resource was not found. */
        NOT_FOUND,
        /** Out of quota. */
        QUOTA,
        /** Provider is rate-limiting. */
        RATE_LIMITED,
        /** The request timed out. */
        TIMEOUT,
        /** No connection. */
        NETWORK,
        /** Provider-side failure. */
        SERVER,
        /** Provider answered, but not in a shape we understand. */
        BAD_RESPONSE,
        /** Provider answered with no text at all. */
        EMPTY,
        /** The passage is longer than the engine accepts. */
        TOO_LONG,
    }
}
