package com.drabelor.lookup.ui

/**
 * Settle the card now. Driver of the settle `LaunchedEffect`.
 */
suspend fun settleCard(place: CardPlace, cardAtBottom: Boolean) {
    // Suspends for as long as settle does and stops if the effect restarts.
    place.settle(cardAtBottom)
}
