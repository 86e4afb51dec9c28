package com.drabelor.lookup.ui

/**
 * Settles [place]'s card; [bottom] picks the bottom position.
 */
suspend fun settleCard(place: CardPlace, bottom: Boolean) {
    // Suspends for as long as settle does, so callers resume only afterwards.
    place.settle(bottom)
}
