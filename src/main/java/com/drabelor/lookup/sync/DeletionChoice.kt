package com.drabelor.lookup.sync

/** What the learner chose for a remote deletion: apply it, or keep the rows. */
enum class DeletionChoice(val id: String) {
    /**
     * APPLY carries out the remote deletion, and KEEP keeps the rows.
     */
    APPLY("apply"),
    KEEP("keep"),
}
