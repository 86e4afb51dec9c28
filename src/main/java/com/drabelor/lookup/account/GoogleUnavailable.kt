package com.drabelor.lookup.account

/**
 * Why Google sign-in is unavailable.
 */
enum class GoogleUnavailable {
    /**
     * Reordering entries changes their ordinals and any comparison between them.
     */
    NO_PLAY_SERVICES,

    PLAY_SERVICES_OFF,

    SERVER,
}
