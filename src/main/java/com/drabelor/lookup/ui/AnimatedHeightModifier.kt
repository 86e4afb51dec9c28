/*
 * Lets content take its full measured height while the height it reports to its parent animates
 * toward each new measured height. The measure lambda compares each pass with the HeightTarget
 * and, on a change, stores the new height and launches a coroutine that drives offsetY. Layout
 * then reads offsetY on later passes, so the reported height trails the content until the
 * animation ends.
 */
package com.drabelor.lookup.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun Modifier.animatedHeight(spec: (Boolean) -> AnimationSpec<Float>?, fromBottom: Boolean): Modifier = composed {
    val scope = rememberCoroutineScope()
    val offsetY = remember {
        Animatable(initialValue = 0f)
    }
    val rememberedHeight = remember {
        HeightTarget()
    }
    // Keyed on every captured value, so a change to spec, scope or fromBottom builds a new lambda
    // instead of keeping stale ones.
    val measure = remember<MeasureScope.(Measurable, Constraints) -> MeasureResult>(
        rememberedHeight, spec, scope, offsetY, fromBottom
    ) {
        { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            val measuredHeight = placeable.height
            // An unchanged height launches nothing, so a running animation continues undisturbed.
            if (measuredHeight != rememberedHeight.height) {
                val initialStart = rememberedHeight.height < 0
                val animationSpec = spec(initialStart)
                // Stored before launching, so the next pass compares against the new target rather
                // than relaunching.
                rememberedHeight.height = measuredHeight
                rememberedHeight.following = animationSpec == null
                scope.launch(block = AnimatedHeightAnimation(animationSpec, offsetY, measuredHeight, initialStart))
            }
            // With following set, layout skips offsetY and uses the measured height directly;
            // otherwise, for example, an offset of 150.6 rounds to 151 and is then clamped to the
            // constraints.
            val height = (if (rememberedHeight.following) measuredHeight else offsetY.value.roundToInt())
                .coerceIn(constraints.minHeight, constraints.maxHeight)
            // With fromBottom, a reported height of 120 for content measuring 200 places it at y =
            // -80, so its bottom edge stays visible.
            layout(placeable.width, height) {
                // Anchor the content to the bottom edge while the height animates
                placeable.place(0, if (fromBottom) height - measuredHeight else 0)
            }
        }
    }

    layout(measure)
}

/** The last measured height (negative before the first measure), and whether layout follows it without animating. */
private class HeightTarget {
    var height = -1
    var following = true
}

/** Moves [offset] to [target]: at once without a [spec], else animated; a first measure grows from zero. */
private fun AnimatedHeightAnimation(
    spec: AnimationSpec<Float>?,
    offset: Animatable<Float, AnimationVector1D>,
    target: Int,
    initialStart: Boolean,
): suspend CoroutineScope.() -> Unit = {
    if (spec == null) {
        offset.snapTo(target.toFloat())
    } else {
        if (initialStart) offset.snapTo(0f)
        offset.animateTo(target.toFloat(), spec)
    }
}
