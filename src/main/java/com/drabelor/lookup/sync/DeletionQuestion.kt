package com.drabelor.lookup.sync

/**
 * A deletion the learner has to decide on.
 */
data class DeletionQuestion(
    val fileId: String,
    val version: String,
    val md5: String?,
    val device: String,
    val deviceName: String,
    val deleted: Int,
    val live: Int,
    /** Null while the learner has not answered. */
    val choice: DeletionChoice? = null,
)
