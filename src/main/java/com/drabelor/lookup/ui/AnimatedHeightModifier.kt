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
    val tmp2_scope = rememberCoroutineScope()
    val tmp4_offsetY = remember {
        Animatable(initialValue = 0f)
    }
    val tmp6_rememberedHeight = remember {
        HeightTarget()
    }
    val tmp12_rememberedHeight = remember<MeasureScope.(Measurable, Constraints) -> MeasureResult>(
        tmp6_rememberedHeight, spec, tmp2_scope, tmp4_offsetY, fromBottom
    ) {
        { measurable, constraints ->
            val tmp8_it = measurable.measure(constraints)
            val measuredHeight = tmp8_it.height
            // A new animation starts only when the measured height changes, not on every pass.
            if (measuredHeight != tmp6_rememberedHeight.height) {
                // A negative remembered height marks the first measurement, and spec receives true
                // then.
                val initialStart = tmp6_rememberedHeight.height < 0
                val animationSpec = spec(initialStart)
                tmp6_rememberedHeight.height = measuredHeight
                // A null spec means no animation, so layout follows the measured height directly.
                tmp6_rememberedHeight.following = animationSpec == null
                tmp2_scope.launch(block = AnimatedHeightAnimation(animationSpec, tmp4_offsetY, measuredHeight, initialStart))
            }
            // Clamped so an in-flight animated value never breaks the parent's constraints.
            val height = (if (tmp6_rememberedHeight.following) measuredHeight else tmp4_offsetY.value.roundToInt())
                .coerceIn(constraints.minHeight, constraints.maxHeight)
            // Example: with fromBottom, animated height 80 and content 120 place the content at y
            // = -40.
            layout(tmp8_it.width, height) {
                // Anchor the content to the bottom edge while the height animates
                tmp8_it.place(0, if (fromBottom) height - measuredHeight else 0)
            }
        }
    }

    layout(tmp12_rememberedHeight)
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
