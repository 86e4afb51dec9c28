package com.drabelor.lookup.sync

/** A sync error kind. */
enum class SyncErrorKind(val id: String) {
    /**
     * Each id is the wire form that of() matches exactly, so renaming one makes stored ids parse
     * as null.
     */
    NETWORK("network"), RATE_LIMIT("rate-limit"), SERVER("server"), SIGNED_OUT("signed-out"),
    AUTH("auth"), QUOTA("quota"), NOT_FOUND("not-found"), TOO_LARGE("too-large"), OTHER("other");

    companion object {
        /** Parse a wire kind id into a kind, or null when the id isn't one we recognise. */
        fun of(id: String): SyncErrorKind? = entries.find { it.id == id }
    }
}
