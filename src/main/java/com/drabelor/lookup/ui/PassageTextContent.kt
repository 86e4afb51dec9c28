package com.drabelor.lookup.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.magnifier
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * The request branch's passage text.
 */
internal class RequestPassageText(
    private val passageText: @Composable (LookupRequest, Modifier) -> Unit,
    private val request: LookupRequest,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The 8 dp end padding is the same as in EmptyPopupActionsIfNoRequest, so both keep one
        // end inset.
        passageText(request, Modifier.padding(end = 8.dp))
    }
}

/**
 * The passage text of the lookup popup, scrollable and selectable. [invoke] caps the
 * shown height to the room the card has, and places the passage bar above the passage
 * when mirrored and below it otherwise.
 */
internal class PassageTextContent(
    private val density: Density,
    private val fiveLines: androidx.compose.ui.unit.Dp,
    private val translationGoal: androidx.compose.ui.unit.Dp,
    private val translatedOnOpen: Boolean,
    private val session: LookupSession,
    private val maxHeight: androidx.compose.ui.unit.Dp,
    private val translationMoving: Boolean,
    private val translationOpen: Animatable<Float, AnimationVector1D>,
    private val translationWanted: Boolean,
    private val mirrored: Boolean,
    private val cardContentHeight: MutableState<androidx.compose.ui.unit.Dp>,
    private val listHeight: MutableState<androidx.compose.ui.unit.Dp>,
    private val passageItemHeight: MutableState<androidx.compose.ui.unit.Dp>,
    private val translationLaidOut: MutableState<androidx.compose.ui.unit.Dp>,
    private val translationCame: MutableState<Boolean>,
    private val openedForResults: MutableState<Boolean>,
    private val cardRoom: MutableState<androidx.compose.ui.unit.Dp>,
    private val passageCap: MutableState<androidx.compose.ui.unit.Dp>,
    private val passageShown: MutableState<androidx.compose.ui.unit.Dp>,
    private val passageOpened: MutableState<androidx.compose.ui.unit.Dp>,
    private val popupLimit: MutableState<Int>,
    private val popupTop: MutableState<Float>,
    private val measured: MutableState<androidx.compose.ui.unit.Dp>,
    private val tallest: MutableState<androidx.compose.ui.unit.Dp>,
    private val onRequest: (LookupRequest) -> Unit,
    private val resizeQuickly: QuickResize,
    private val translationAutoFolded: MutableState<Boolean>,
)
{
    @Composable
    operator fun invoke(shown: LookupRequest, modifier: Modifier) {
        val passageScroll = rememberScrollState()
        // This resets to 0 for each new passage, so the scroll and bar wait for a fresh measure.
        var viewportHeight by remember(shown.passage) { mutableStateOf(0) }
        // viewportHeight is the passage box's measured height, kept at 0 until it lays out, and
        // maxValue stays Int.MAX_VALUE until the scroll is measured. Only with both known does
        // their sum give the full content height; adding Int.MAX_VALUE would overflow.
        val contentHeight = if (viewportHeight > 0 && passageScroll.maxValue != Int.MAX_VALUE) {
            with(density) { (viewportHeight + passageScroll.maxValue).toDp() }
        } else 0.dp
        // The height the user dragged to for this sentence: kept while they slide the curl
        // back and forth, dropped whenever the sentence changes.
        var userPassage by remember(shown.passage) { mutableStateOf<Dp?>(null) }
        // The tallest the passage may grow: its full content height, but never under
        // five lines.
        val wrapCap = maxOf(1.dp + contentHeight, fiveLines)
        // The passage height the card's current layout leaves room for, with the
        // translation panel at its goal height.
        val listMin = cardContentHeight.value - listHeight.value + passageItemHeight.value -
                with(density) { viewportHeight.toDp() } - translationLaidOut.value + translationGoal
        // While a translation shown on open has not landed yet, room is held back for it.
        val translationPending = translatedOnOpen && !translationCame.value &&
                session.translationShown
        // Room held back for the results below the passage, and for a pending translation.
        val reportReserve = (if (openedForResults.value || session.wordSpan != null)
            RESULTS_ROOM else 0.dp) +
                (if (translationPending) translationReserve(contentHeight) else 0.dp)
        // One pin decides the whole passage sizing — default open, card caps, the live
        // slider range.
        val passageFit = passageFit(
            wrapCap, fiveLines, minOf(maxHeight, cardRoom.value),
            listMin, reportReserve,
            if (openedForResults.value) passageCap.value else androidx.compose.ui.unit.Dp.Infinity,
        )
        val passageHeight = (userPassage ?: passageFit).coerceIn(fiveLines, wrapCap)
        // The passage eases to each new card cap instead of jumping, so the card and the
        // translation spring move together rather than the passage snapping first.
        val shownHeight = remember(shown.passage) { Animatable(passageHeight.value) }
        // Rounding to pixels keeps sub-pixel Dp changes from restarting the animation.
        val passagePx = with(density) { passageHeight.roundToPx() }
        // Keyed on the resolved height in pixels, so a new target mid-spring restarts
        // the animation.
        LaunchedEffect(passagePx) {
            // Snapping during a drag or a translation spring keeps shownHeight on the target, so
            // the passage does not jump when those paths hand back to it.
            if (translationMoving || userPassage != null) shownHeight.snapTo(passageHeight.value)
            else shownHeight.animateTo(passageHeight.value)
        }
        // While the translation panel springs, the passage follows its progress by travel
        // ratio; a retarget (re-tap mid-flight) restarts from the height on screen at
        // that moment.
        val retarget = remember(shown.passage) { TranslationMotion() }
        val displayHeight = if (userPassage != null) {
            passageHeight
        } else if (translationMoving) {
            val value = translationOpen.value
            val goal = if (translationWanted) 1f else 0f
            // A motion is restarted only when none is running or the panel has reversed direction.
            if (!retarget.running || retarget.towards != goal) {
                // A zero passageShown means no height has been published yet, so the motion starts
                // from the target.
                val from = passageShown.value.takeIf { it > 0.dp } ?: passageHeight
                retarget.start(from, value, goal)
            }
            // Equal endpoints would divide by zero, so the target is taken at once. With open
            // 0.25, towards 1 and value 0.625, fraction is 0.5 and the height sits midway between
            // from and passageHeight.
            val fraction = if (retarget.towards == retarget.open) 1f
                else ((value - retarget.open) / (retarget.towards - retarget.open)).coerceIn(0f, 1f)
            lerp(retarget.from, passageHeight, fraction).value.dp.coerceIn(fiveLines, wrapCap)
        } else shownHeight.value.dp
        // Clearing this when the spring ends makes the next spring start from the height then on
        // screen.
        if (!translationMoving) retarget.running = false
        // Publish the shown height, and how far it opens past five lines, after each
        // composition.
        SideEffect {
            // Never negative, so a passage shorter than five lines reports 0.
            passageOpened.value = (displayHeight - fiveLines).coerceAtLeast(0.dp)
            passageShown.value = displayHeight
        }
        // Leaving composition reports no extra opening, so a stale height is not left behind.
        DisposableEffect(Unit) { onDispose { passageOpened.value = 0.dp } }
        // The passage's last text layout.
        var textLayout by remember(shown.passage) { mutableStateOf<TextLayoutResult?>(null) }
        // The effect is keyed only on the passage, so it reads mirrored through this to see the
        // current value.
        val currentMirrored by rememberUpdatedState(mirrored)
        val paddingPx = with(density) { PASSAGE_PADDING.toPx() }
        LaunchedEffect(shown.passage) {
            // Once the passage has laid out, scroll the looked-up word into view.
            val span = session.wordSpan ?: return@LaunchedEffect
            // This suspends until PassageText reports its first layout.
            val layout = snapshotFlow { textLayout }.filterNotNull().first()
            // These are checked after the wait, since a drag or a measured size may arrive while
            // suspended. Text that fits has nothing to scroll.
            if (userPassage != null || viewportHeight <= 0) return@LaunchedEffect
            // The span start is clamped to the text length before asking for its line.
            val line = layout.getLineForOffset(span.first.coerceIn(0, layout.layoutInput.text.length))
            val target = if (currentMirrored) {
                // The viewport height is viewportHeight, so this puts the line's bottom, plus
                // padding, at the viewport's bottom edge.
                layout.getLineBottom(line) + paddingPx - viewportHeight
            } else {
                layout.getLineTop(line) - paddingPx
            }
            // Clamped to the scroll range, since the target can fall below 0 or past maxValue.
            passageScroll.scrollTo(target.roundToInt().coerceIn(0, passageScroll.maxValue))
        }
        // The column's top edge when mirrored, its bottom edge otherwise, in root pixels.
        var passageEdge by remember { mutableStateOf(0f) }
        val barHeight = 68.dp
        // The bar only shows once the passage runs past five lines.
        val wrapsToFit = contentHeight > fiveLines + 0.5.dp
        val bar = @Composable {
            if (wrapsToFit) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(barHeight)
                        .draggable(
                            orientation = Orientation.Vertical,
                            state = rememberDraggableState { deltaPx ->
                                // A mirrored bar sits above the passage, so it opens the
                                // passage by dragging up.
                                val delta = with(density) { (if (mirrored) -deltaPx else deltaPx).toDp() }
                                // A mirrored passage grows upward to popupTop, otherwise downward
                                // to popupLimit. A negative gap is treated as no room.
                                val room = with(density) {
                                    (if (mirrored) passageEdge - popupTop.value else popupLimit.value - passageEdge)
                                        .coerceAtLeast(0f).toDp()
                                }
                                // The upper bound is raised to at least fiveLines, because
                                // coerceIn throws on an empty range. With displayHeight 120dp,
                                // room 30dp and wrapCap 200dp, a drag can reach at most 150dp.
                                val dragged = (displayHeight + delta)
                                    .coerceIn(fiveLines, maxOf(fiveLines, minOf(wrapCap, displayHeight + room)))
                                userPassage = dragged
                                measured.value = dragged
                                // tallest only grows here. It is reset when the report closes.
                                tallest.value = maxOf(tallest.value, dragged)
                            },
                        ),
                )
            }
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = modifier.onGloballyPositioned {
                // The top edge when mirrored, otherwise the bottom edge, so room is measured from
                // the side the bar grows toward.
                passageEdge = it.positionInRoot().y + if (mirrored) 0 else it.size.height
            },
        ) {
            // The bar sits above the passage when mirrored and below it otherwise.
            if (mirrored) bar()
            PassageText(
                passage = shown.passage,
                wordSpan = session.wordSpan,
                onWordTap = {
                    session.message = null
                    if (session.wordSpan?.contains(it) == true) {
                        // Second tap on the same word closes the report to the plain passage
                        // and retracts the popup with it.
                        onRequest(shown.copy(start = null, end = null))
                        // Closing the report also drops the results-mode cap and the recorded
                        // tallest height.
                        openedForResults.value = false
                        tallest.value = 0.dp
                    } else {
                        // A new word gives a single-point selection, with end cleared.
                        onRequest(shown.copy(start = it, end = null))
                        lookupPopupOpenForResults(
                            resizeQuickly, fiveLines, session, maxHeight, openedForResults,
                            passageCap, passageShown, translationAutoFolded, measured,
                            listHeight, passageItemHeight,
                        )
                    }
                },
                onSpanDrag = { start, end ->
                    session.message = null
                    onRequest(shown.copy(start = start, end = end))
                    lookupPopupOpenForResults(
                        resizeQuickly, fiveLines, session, maxHeight, openedForResults,
                        passageCap, passageShown, translationAutoFolded, measured,
                        listHeight, passageItemHeight,
                    )
                },
                modifier = Modifier
                    .padding(bottom = PASSAGE_PADDING)
                    .heightIn(max = displayHeight)
                    .onSizeChanged { viewportHeight = it.height }
                    .fadingEdges(passageScroll, 32.dp)
                    .verticalScroll(passageScroll),
                selectable = true,
                onTextLayout = { textLayout = it },
            )
            if (!mirrored) bar()
        }
    }
}

private class PassageTextBody(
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

/** The space above the passage text and below the passage box. */
val PASSAGE_PADDING: Dp = 8.dp

/** The room held back under the passage for the results once a word is looked up. */
val RESULTS_ROOM: Dp = 120.dp

/**
 * The passage as text with [wordSpan] marked: a tap on a character reports it to [onWordTap], a long
 * press and drag selects a span for [onSpanDrag] (end exclusive), with a magnifier over the finger.
 */
@Composable
fun PassageText(
    passage: String,
    wordSpan: IntRange?,
    onWordTap: (Int) -> Unit,
    onSpanDrag: (Int, Int) -> Unit,
    modifier: Modifier = Modifier,
    selectable: Boolean = true,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    large: Boolean = false,
) {
    val finger = remember { mutableStateOf(Offset.Unspecified) }
    val dragged = remember(passage) { mutableStateOf<IntRange?>(null) }
    val layout = remember(passage) { mutableStateOf<TextLayoutResult?>(null) }
    // An unselectable passage shows its marks but takes no taps or drags.
    val currentOnTap = rememberUpdatedState(if (selectable) onWordTap else { _: Int -> })
    val currentOnSelectSpan = rememberUpdatedState(if (selectable) onSpanDrag else { _: Int, _: Int -> })
    val wordMark = SpanStyle(background = MaterialTheme.colorScheme.tertiaryContainer)
    val dragMark = SpanStyle(background = MaterialTheme.colorScheme.primaryContainer)
    // The span being dragged takes the place of the looked-up word's mark.
    val marked = dragged.value ?: wordSpan?.takeIf { it.first >= 0 && it.last < passage.length }
    val text = buildAnnotatedString {
        if (marked == null) {
            append(passage)
        } else {
            append(passage.substring(0, marked.first))
            withStyle(if (dragged.value != null) dragMark else wordMark) {
                append(passage.substring(marked.first, marked.last + 1))
            }
            append(passage.substring(marked.last + 1))
        }
    }
    val body = PassageTextBody(
        large, passage, finger, currentOnTap, LocalHapticFeedback.current, dragged, currentOnSelectSpan, text,
        onTextLayout, layout,
    )
    BoxWithConstraints(modifier) { with(body) { Content() } }
}

/** The character under [position] when it lies on one (not on blank space or a line break), else null. */
fun characterAt(layout: TextLayoutResult, position: Offset, passage: String): Int? {
    val line = layout.getLineForVerticalPosition(position.y)
    // A tap beside the line's text, or above or below all lines, is on no character.
    if (position.y < layout.getLineTop(line) || position.y > layout.getLineBottom(line)) return null
    if (position.x < layout.getLineLeft(line) || position.x > layout.getLineRight(line)) return null
    val index = layout.getOffsetForPosition(position).let { offset ->
        // getOffsetForPosition gives the nearer edge of a character; the box holding the point wins.
        if (offset > 0 && offset <= passage.length && !layout.getBoundingBox(minOf(offset, passage.length - 1)).contains(position)) offset - 1 else offset
    }
    if (index !in passage.indices) return null
    return index.takeUnless { passage[it].isWhitespace() }
}

/** The character nearest [position] in the passage, for a drag; null for an empty passage. */
fun characterIndexAt(layout: TextLayoutResult, position: Offset, passage: String): Int? {
    if (passage.isEmpty()) return null
    val offset = layout.getOffsetForPosition(position)
    // The offset is a caret position; the character before it is taken at the end of the text.
    return offset.coerceIn(0, passage.length - 1)
}

/** The characters from [anchor] to [end] in either order, widened to whole surrogate pairs. */
fun selectionSpan(passage: String, anchor: Int, end: Int): IntRange {
    var first = minOf(anchor, end)
    var last = maxOf(anchor, end)
    if (first > 0 && passage[first].isLowSurrogate() && passage[first - 1].isHighSurrogate()) first--
    if (last + 1 < passage.length && passage[last].isHighSurrogate() && passage[last + 1].isLowSurrogate()) last++
    return first..last
}
