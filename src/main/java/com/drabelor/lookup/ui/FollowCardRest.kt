package com.drabelor.lookup.ui

/**
 * Ease the card to its rest spot. Driver of the follow-rest `LaunchedEffect`.
 */
suspend fun followCardRest(place: CardPlace) {
    // Suspends for as long as followRest does and stops if the effect restarts.
    place.followRest()
}
