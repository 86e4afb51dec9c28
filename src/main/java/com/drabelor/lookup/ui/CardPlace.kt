package com.drabelor.lookup.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow

/**
 * Where the result card is at rest: on the board or off it, as the drag settles.
 * Between settles, [dragging] names the hand, and `fraction.isRunning` names a
 * move already in flight.
 */
class CardPlace(atBottom: Boolean) {
    /** Full pull, in pixels: the distance at which the fraction is 1. */
    var free = 0
    /** The last drag's speed, in pixels per second: it carries into the re-settle. */
    var velocity = 0f

    val fraction = Animatable(if (atBottom) 1f else 0f)
    var dragging by mutableStateOf(false)

    /** Whether the card rests on the board: derived from the fraction settling. */
    var restsAtBottom by mutableStateOf(atBottom)
        /**
         * Only followRest writes this, from settled values.
         */
        private set

    /** Mirrors the settled rest into [restsAtBottom]. A finger holding the card mid-pull
     * or a running settle's frames are off the rest: they are not arrivals. */
    suspend fun followRest() = snapshotFlow {
        // Null while held or animating, so only resting values arrive; a rest other than exactly 0
        // or 1 leaves restsAtBottom unchanged.
        if (dragging || fraction.isRunning) null else fraction.value
    }.collect { at ->
        when (at) { 1f -> restsAtBottom = true; 0f -> restsAtBottom = false }
    }

    /** Follows a drag, pinned between the board's two rests. */
    suspend fun dragBy(pixels: Float) {
        // Zero free means no extent yet, so the drag is ignored. With free 400, a 100 px drag adds
        // 0.25.
        if (free > 0) fraction.snapTo((fraction.value + pixels / free).coerceIn(0f, 1f))
    }

    suspend fun stop() = fraction.stop()

    /**
     * Carries the card to [bottom] with the throw's speed.
     */
    suspend fun settle(bottom: Boolean) {
        val extent = free
        // Converts pixels to fraction per second, e.g. 800 px/s over 400 px gives 2.
        val speed = if (extent > 0) velocity / extent else 0f // fraction per second
        // Cleared so a later settle without a new throw starts from rest.
        velocity = 0f
        fraction.animateTo(if (bottom) 1f else 0f, spring(stiffness = Spring.StiffnessMediumLow), speed)
    }
}
