package com.drabelor.lookup.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt

/**
 * The passage section's translation slot, revealed by the translation open fraction.
 */
@Composable
internal fun PassageBlock(
    translationMoving: Boolean,
    density: Density,
    folding: MutableState<Boolean>,
    measured: MutableState<Dp>,
    tallest: MutableState<Dp>,
    translationLaidOut: MutableState<Dp>,
    translationWanted: Boolean,
    translationOpen: Animatable<Float, AnimationVector1D>,
    translationArrived: Boolean,
    translationWhole: MutableState<Dp>,
    translationCame: MutableState<Boolean>,
    mirrored: Boolean,
    translationText: @Composable (LookupRequest, Boolean) -> Unit,
    request: LookupRequest,
) {
    // Once the translation stops moving, finish folding and take over the measured height.
    LaunchedEffect(translationMoving) {
        // This runs on every change of translationMoving, but only a stop after a toggle updates
        // tallest; other stops leave it untouched.
        if (!translationMoving && folding.value) {
            folding.value = false
            tallest.value = measured.value
        }
    }
    // Records the laid-out height of the translation slot and clips its content.
    Box(Modifier
        .onSizeChanged { translationLaidOut.value = with(density) { it.height.toDp() } }
        .clipToBounds()
    ) {
        // The translation is measured at its full height and shown at the open fraction of it;
        // the alpha follows the same fraction.
        if (translationWanted || translationOpen.value > 0f) Box(Modifier
            .layout { measurable, constraints ->
                val place = measurable.measure(constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity))
                // The full height and the came flag are recorded only once the translation has
                // arrived; before that both keep their earlier values.
                if (translationArrived) {
                    translationWhole.value = place.height.toDp()
                    translationCame.value = true
                }
                // For example, a 200 px translation at open fraction 0.25 shows 50 px; mirrored,
                // the offset is 50 - 200 = -150, so only its bottom 50 px appear.
                val shown = (place.height * translationOpen.value).roundToInt()
                // Mirrored: the text is anchored to the bottom of the shown height, so it slides in from above.
                val offset = if (mirrored) shown - place.height else 0
                layout(place.width, shown) { place.place(0, offset) }
            }
            .graphicsLayer { alpha = translationOpen.value }
        ) {
            translationText(request, /* overflowPass = */ true)
        }
    }
}
