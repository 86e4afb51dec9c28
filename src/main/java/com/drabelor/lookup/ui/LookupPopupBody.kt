/*
 * Draws the lookup popup card as a composable object, switching between a draft-editing layout and
 * a results layout and reversing the vertical order when mirrored. All inputs arrive through the
 * constructor, and several MutableState fields are written back from layout and size callbacks
 * (cardRoom, cardContentHeight, passageItemHeight, listHeight) so other code can read the measured
 * heights. The card's height is animated through a remembered selector, and its cap depends on
 * whether a draft is shown and on openedForResults. Results come either from a bubble list or from
 * the session's lookup results, with the passage placed inside or beside the lazy list depending
 * on mirroring.
 */
package com.drabelor.lookup.ui

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.drabelor.lookup.NotebookApplication

/**
 * Implements the composable function type, so an instance is called like any other composable; its
 * properties are fixed per instance, while the MutableState ones are state it reads and also
 * writes.
 */
internal class LookupPopupBody(
    val mirrored: Boolean,
    val draft: String?,
    val translationMoving: Boolean,
    val resizeQuickly: QuickResize,
    val maxHeight: Dp,
    val openHeight: Dp,
    val measuring: Modifier,
    val cardRoom: androidx.compose.runtime.MutableState<Dp>,
    val openedForResults: androidx.compose.runtime.MutableState<Boolean>,
    val tallest: androidx.compose.runtime.MutableState<Dp>,
    val cardHeader: Modifier,
    val cardAtBottom: Boolean,
    val scope: kotlinx.coroutines.CoroutineScope,
    val app: NotebookApplication,
    val currentCollectionId: State<String>,
    val cardMoveLabel: String,
    val cardPlace: CardPlace,
    val onOpenNotebook: (MainTab, SettingsSection?) -> Unit,
    val collectionPicker: @Composable () -> Unit,
    val readScreen: ReadScreen?,
    val request: LookupRequest,
    val session: LookupSession,
    val report: (() -> Unit)?,
    val translateByDefault: State<Boolean>,
    val closeOnSave: State<Boolean>,
    val addingTerm: androidx.compose.runtime.MutableState<Boolean>,
    val steps: BubbleSteps?,
    val editActions: @Composable (String) -> Unit,
    val attachImage: ImagePicker?,
    val onClear: () -> Unit,
    val density: Density,
    val cardContentHeight: androidx.compose.runtime.MutableState<Dp>,
    val messageText: @Composable () -> Unit,
    val bubbleList: BubbleList?,
    val editor: @Composable (String, Boolean) -> Unit,
    val onLookUpCopied: () -> Unit,
    val passageItemHeight: androidx.compose.runtime.MutableState<Dp>,
    val attachedImage: @Composable () -> Unit,
    val passageText: @Composable (LookupRequest, Modifier) -> Unit,
    val folding: androidx.compose.runtime.MutableState<Boolean>,
    val measured: androidx.compose.runtime.MutableState<Dp>,
    val translationLaidOut: androidx.compose.runtime.MutableState<Dp>,
    val translationWanted: Boolean,
    val translationOpen: androidx.compose.animation.core.Animatable<Float, AnimationVector1D>,
    val translationArrived: Boolean,
    val translationWhole: androidx.compose.runtime.MutableState<Dp>,
    val translationCame: androidx.compose.runtime.MutableState<Boolean>,
    val translationText: @Composable (LookupRequest, Boolean) -> Unit,
    val listHeight: androidx.compose.runtime.MutableState<Dp>,
    val onOpenWord: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Builds the animation selector. It is rebuilt only when draft, translationMoving or
        // resizeQuickly change. For quick=false with no translation moving, take() is called and a
        // false result yields CARD_RESIZE, while a true result yields CARD_QUICK_RESIZE. For
        // quick=true, take() is never called, because the earlier conditions short-circuit.
        val animateFunction = remember(draft, translationMoving, resizeQuickly) {
            { quick: Boolean ->
                when {
                    draft != null -> null // no animation while a draft is shown
                    !quick && translationMoving -> null
                    !quick && !resizeQuickly.take() -> CARD_RESIZE
                    else -> CARD_QUICK_RESIZE
                }
            }
        }
        val heightAnimation = Modifier.animatedHeight(animateFunction, mirrored)
        // Records the height offered to the card before measuring it unchanged.
        val measurePolicy = remember<MeasureScope.(Measurable, Constraints) -> MeasureResult> {
            { measurable, constraints ->
                if (constraints.hasBoundedHeight) {
                    // Converts the pixel limit to Dp with the measure scope's density; when the
                    // height is unbounded, cardRoom keeps its previous value.
                    cardRoom.value = constraints.maxHeight.toDp()
                }
                // The child is measured with the very constraints it was offered and placed at the
                // origin, so this layer only observes and never changes size.
                val placeable = measurable.measure(constraints)
                layout(placeable.width, placeable.height) { placeable.place(0, 0) }
            }
        }
        // Unbounded while a draft is shown, capped at maxHeight once opened for results.
        val cardModifier = heightAnimation.layout(measurePolicy).then(
            if (draft != null) Modifier else if (openedForResults.value) Modifier.heightIn(max = maxHeight) else popupHeight(tallest, openHeight),
        ).then(measuring)
        // propagateMinConstraints passes the card's minimum size down to the inner Box.
        Box(cardModifier, propagateMinConstraints = true) {
            // Takes a modifier so the mirrored layout can align and pad the handle itself, while
            // the normal layout passes a plain Modifier.
            val handle: @Composable (Modifier) -> Unit = { modifier ->
                CardHandle(
                    modifier.then(cardHeader),
                    cardAtBottom,
                    scope,
                    app,
                    currentCollectionId.value,
                    cardMoveLabel,
                    cardPlace,
                )
            }
            val collectionRow: @Composable () -> Unit = {
                CollectionRow(
                    cardHeader,
                    onOpenNotebook,
                    collectionPicker,
                    readScreen,
                    request,
                    session,
                    report,
                    translateByDefault.value,
                    app,
                    closeOnSave.value,
                    addingTerm,
                )
            }
            // Read once per composition from the composition local and handed to PassageHeader as
            // a plain value.
            val clipboardManager: ClipboardManager = LocalClipboardManager.current
            val passageHeader: @Composable () -> Unit = {
                PassageHeader(
                    steps,
                    draft,
                    editActions,
                    request,
                    session,
                    clipboardManager,
                    attachImage,
                    onClear,
                    openedForResults,
                    tallest,
                )
            }
            // Mirrored content hugs the bottom edge, so the card grows upward from it.
            val alignment = if (mirrored) Alignment.BottomStart else Alignment.TopStart
            Box(
                modifier = Modifier,
                contentAlignment = alignment,
            ) {
                // Sits outside the padding, so the reported height includes it: content of 300dp
                // with the non-mirrored bottom padding of 20dp records 320dp.
                val onSize = Modifier.onSizeChanged { size ->
                    cardContentHeight.value = density.run { size.height.toDp() }
                }
                // When mirrored, the top padding reserves CARD_HANDLE_HEIGHT for the handle that
                // is overlaid afterwards in the outer Box.
                Column(
                    modifier = onSize.padding(
                        start = 20.dp,
                        top = if (mirrored) CARD_HANDLE_HEIGHT else 0.dp,
                        end = 12.dp,
                        bottom = if (mirrored) 8.dp else 20.dp,
                    ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // In the normal order the handle and collection row come first; when mirrored,
                    // the collection row is added last instead and the handle is overlaid.
                    if (!mirrored) {
                        handle(Modifier)
                        collectionRow()
                    }
                    if (draft != null) {
                        // Header, editor (second argument false), message and copy button;
                        // reversed when mirrored, the copy button ends up first.
                        val parts = listOf<@Composable () -> Unit>(
                            passageHeader,
                            { editor(draft, false) },
                            messageText,
                            { LookUpCopiedButton(request, readScreen, onLookUpCopied) },
                        )
                        // Shown bottom-up when mirrored.
                        (if (mirrored) parts.asReversed() else parts).forEach { it() }
                    } else {
                        // Used only by the single-list branch below.
                        val listState: LazyListState = rememberLazyListState()
                        // Records its own height into passageItemHeight; the translation stays
                        // visible once it has arrived, even if it is no longer wanted.
                        val passageBlock: @Composable () -> Unit = {
                            Column(
                                Modifier.onSizeChanged { size ->
                                    passageItemHeight.value = density.run { size.height.toDp() }
                                },
                            ) {
                                passageHeader()
                                attachedImage()
                                passageText(request, Modifier)
                                if (translationWanted || translationArrived) {
                                    translationText(request, translationMoving)
                                }
                                messageText()
                            }
                        }
                        // Mirrored without a bubble list: results sit above and the passage below
                        // in its own scrolling column, rather than as an item of the lazy list.
                        if (mirrored && bubbleList == null) {
                            val resultsState: LazyListState = rememberLazyListState()
                            val scanState = session.scan
                            // Jumps back to the first result whenever session.scan changes.
                            LaunchedEffect(scanState) { resultsState.scrollToItem(0) }
                            // fill = false lets the box shrink to its content while never
                            // exceeding the space the column has left.
                            Box(Modifier.weight(1f, fill = false)) {
                                Column(
                                    Modifier.onSizeChanged { size ->
                                        listHeight.value = density.run { size.height.toDp() }
                                    },
                                ) {
                                    // Because it is weighted, it is measured after the unweighted
                                    // passage column below it, so the passage gets its height
                                    // first and the results list receives what remains.
                                    LazyColumn(
                                        modifier = Modifier.weight(1f, fill = false).fadingEdges(resultsState, 32.dp),
                                        state = resultsState,
                                    ) { lookupResults(session, true, onOpenNotebook, onOpenWord) }
                                    Column(Modifier.verticalScroll(rememberScrollState())) {
                                        passageBlock()
                                    }
                                }
                                // Pinned to the top in the mirrored layout. The click action acts
                                // only while the translation is shown: it hides the translation,
                                // resets tallest to zero and sets folding.
                                ResultsPill(session, resultsState, Modifier.align(Alignment.TopCenter), mirrored, 0) {
                                    if (session.translationShown) {
                                        session.toggleTranslation()
                                        tallest.value = 0.dp
                                        folding.value = true
                                    }
                                }
                            }
                        } else {
                            // A single lazy list. With a bubble list it shows only bubble items;
                            // otherwise it shows the passage as the "passage" item followed by the
                            // lookup results.
                            Box(Modifier.weight(1f, fill = false)) {
                                LazyColumn(
                                    modifier = Modifier
                                        .onSizeChanged { size ->
                                            listHeight.value = density.run { size.height.toDp() }
                                        }
                                        .fadingEdges(listState, 32.dp),
                                    state = listState,
                                ) {
                                    if (bubbleList != null) {
                                        // Receives tallest and openedForResults, so bubble items
                                        // can read or change the card's height state.
                                        bubbleListItems(tallest, openedForResults, bubbleList)
                                    } else {
                                        // The fixed key keeps the passage item's identity stable
                                        // as the result items change.
                                        item(key = "passage") { passageBlock() }
                                        lookupResults(session, true, onOpenNotebook, onOpenWord)
                                    }
                                }
                                // No pill is shown for bubble lists; otherwise it sits at the
                                // bottom centre.
                                if (bubbleList == null) {
                                    ResultsPill(session, listState, Modifier.align(Alignment.BottomCenter), mirrored)
                                }
                            }
                        }
                    }
                    // The mirror of the normal order puts the collection row at the bottom.
                    if (mirrored) {
                        collectionRow()
                    }
                }
                // Drawn after the column so it appears on top, in the space reserved by the top
                // padding; its start and end padding match the column's 20dp and 12dp.
                if (mirrored) {
                    handle(Modifier.align(Alignment.TopCenter).padding(start = 20.dp, end = 12.dp))
                }
            }
        }
    }
}
