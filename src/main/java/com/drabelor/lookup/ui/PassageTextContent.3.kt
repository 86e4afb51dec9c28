package com.drabelor.lookup.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.magnifier
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.IntRange

private class PassageTextContent(
    private val large: Boolean,
    private val passage: String,
    private val finger: MutableState<Offset>,
    private val currentOnTap: State<(Int) -> Unit>,
    private val haptics: HapticFeedback,
    private val dragged: MutableState<IntRange?>,
    private val currentOnSelectSpan: State<(Int, Int) -> Unit>,
    private val text: androidx.compose.ui.text.AnnotatedString,
    private val onTextLayout: (androidx.compose.ui.text.TextLayoutResult) -> Unit,
    private val layout: MutableState<androidx.compose.ui.text.TextLayoutResult?>,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        val baseStyle = MaterialTheme.typography.bodyLarge.copy(
            fontSize = if (large) 22.sp else 20.sp,
            lineHeight = passageLineHeight(large),
        )
        val style = japaneseStyle(baseStyle)
        val contentWidthPx = constraints.maxWidth
        val density = LocalDensity.current
        val evenStyle = evenLines(style, passage, contentWidthPx, density)
        Text(
            text = text,
            modifier = Modifier
                .padding(top = PASSAGE_PADDING)
                .magnifier(
                    sourceCenter = {
                        val fingerPosition = finger.value
                        val result = layout.value
                        if (fingerPosition.isSpecified && result != null) {
                            // Stay on the current line's vertical center, clamped
                            // horizontally so the lens never samples outside the text.
                            val line = result.getLineForVerticalPosition(fingerPosition.y)
                            Offset(
                                x = fingerPosition.x.coerceIn(0f, result.size.width.toFloat()),
                                y = (result.getLineTop(line) + result.getLineBottom(line)) / 2f,
                            )
                        } else {
                            // An unspecified center hides the magnifier.
                            Offset.Unspecified
                        }
                    },
                    zoom = 1.25f,
                    size = DpSize(100.dp, 48.dp),
                    cornerRadius = 24.dp,
                    elevation = 4.dp,
                )
                .pointerInput(passage) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        val longPress = awaitLongPressOrCancellation(down.id)
                        if (longPress == null) {
                            // After a null long-press result, the current event is the one that
                            // ended the wait. It counts as a tap only if that same pointer lifted
                            // within touch slop of where it went down; a move beyond slop or a
                            // cancellation does nothing.
                            val up = currentEvent.changes.firstOrNull { it.id == down.id }
                            if (up != null &&
                                up.changedToUpIgnoreConsumed() &&
                                (up.position - down.position).getDistance() <= viewConfiguration.touchSlop
                            ) {
                                layout.value?.let { result ->
                                    characterAt(result, up.position, passage)?.let(currentOnTap.value)
                                }
                            }
                            return@awaitEachGesture
                        }
                        // Without a layout there is no way to map positions to characters, so the
                        // gesture is ignored.
                        val result = layout.value ?: return@awaitEachGesture
                        val anchor = characterIndexAt(result, longPress.position, passage)
                            ?: return@awaitEachGesture
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        longPress.consume()
                        var end = anchor
                        // Shows a one-character selection at once, before any movement.
                        dragged.value = selectionSpan(passage, anchor, end)
                        // Setting the finger position makes the magnifier appear at the long-press
                        // point.
                        finger.value = longPress.position
                        val completed = drag(longPress.id) { change ->
                            finger.value = change.position
                            layout.value?.let { current ->
                                characterIndexAt(current, change.position, passage)?.let {
                                    end = it
                                    dragged.value = selectionSpan(passage, anchor, end)
                                }
                            }
                            change.consume()
                        }
                        // Cleared whether the drag finished or was cancelled, so the highlight and
                        // the magnifier always disappear when the gesture ends.
                        dragged.value = null
                        finger.value = Offset.Unspecified
                        // drag returns false when the pointer is cancelled before lifting; no
                        // selection is reported then.
                        if (completed) {
                            val span = selectionSpan(passage, anchor, end)
                            // An IntRange's last is inclusive, so one is added to give the
                            // callback an end-exclusive bound, e.g. 3..5 is reported as (3, 6).
                            currentOnSelectSpan.value(span.first, span.last + 1)
                        }
                    }
                },
            style = evenStyle,
            onTextLayout = {
                layout.value = it
                onTextLayout(it)
            },
        )
    }
}
