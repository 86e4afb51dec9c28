package com.drabelor.lookup.ui

/**
 * Where reading a page stands:
 * - [Idle] — nothing is being read.
 * - [Busy] — reading is in progress.
 * - [NoText] — the page has no readable text.
 * - [Read] — the page was read.
 * - [Failed] — the read failed with [Failed.message]; [Failed.signIn] asks for a sign-in,
 *   [Failed.retry] offers a retry, and [Failed.outOfCredits] means the account is out of credits.
 */
sealed interface PageReading {
    data object Idle : PageReading
    data object Busy : PageReading
    data object NoText : PageReading
    /**
     * All flags default to false, so a plain failure shows only the message. The flags are
     * independent, so more than one may be set.
     */
    data class Failed(
        val message: String,
        val signIn: Boolean = false,
        val retry: Boolean = false,
        val outOfCredits: Boolean = false,
    ) : PageReading
    data class Read(val page: ReadPage, val shown: Int) : PageReading
}
