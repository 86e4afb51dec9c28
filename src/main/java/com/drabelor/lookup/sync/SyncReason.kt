package com.drabelor.lookup.sync

/** What triggered a sync. */
enum class SyncReason(val id: String) {
    /**
     * Ids are matched exactly; renaming one makes stored ids read as NOW.
     */
    CHANGE("change"), AUTO("auto"), NOW("now");

    companion object {
        /** Parse a reason id. Unknown/absent reads as NOW. */
        fun of(id: String?): SyncReason = entries.find { it.id == id } ?: NOW
    }
}
