package com.drabelor.lookup.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A translation is taken to need 80% of its passage's height: a 100.dp passage reserves 80.dp.
 */
private const val TRANSLATION_ESTIMATE = 0.8f

/**
 * The height a passage should try to occupy: what [room] leaves after [around]
 * and [reserve], capped at [cap], at least [floor] and at most [whole].
 */
internal fun passageFit(
    whole: Dp,
    floor: Dp,
    room: Dp,
    around: Dp,
    reserve: Dp = 0.dp,
    cap: Dp = Dp.Infinity,
): Dp = minOf(whole, maxOf(floor, minOf(cap, room - around - reserve)))

/** An estimate of the height a translation of a passage of height [whole] takes. */
internal fun translationReserve(whole: Dp): Dp = whole * TRANSLATION_ESTIMATE
