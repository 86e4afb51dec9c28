package com.drabelor.lookup.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Expand / collapse the translation. Driver of the translation `LaunchedEffect`.
 */
suspend fun animateTranslation(translationWanted: Boolean, translationOpen: Animatable<Float, AnimationVector1D>, translationWhole: MutableState<Dp>) {
    // Collapsing never waits here, because only opening needs the measured whole height.
    if (translationWanted && translationWhole.value == 0.dp) {
        return  // the whole height is not measured yet
    }
    // A target of 1 opens fully and 0 closes, over a 200 ms tween.
    translationOpen.animateTo(if (translationWanted) 1f else 0f, tween(200))
}
