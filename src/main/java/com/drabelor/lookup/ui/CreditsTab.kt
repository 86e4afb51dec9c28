package com.drabelor.lookup.ui

/**
 * The tabs of the credits screen.
 */
enum class CreditsTab {
    /**
     * Declaration order sets each tab's ordinal and its position in entries.
     */
    MONTHLY,
    PACKS,
}
