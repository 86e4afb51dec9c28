/*
 * Draws the lookup popup: a card over a dimmed, tap-to-dismiss scrim that holds either an empty
 * state for typing or copied text, or the passage with its translation and dictionary results.
 * LookupPopup reads the popup settings, builds a LookupSession from the request, and creates the
 * card's sizing state once. The passage, translation, results and header parts all read and write
 * that shared state. The card's resting side lives in a CardPlace: drags and taps on the handle
 * save the chosen side in the settings and then settle the card there. The top-level functions
 * below it handle opening the card for results, toggling the explanation, attaching an image and
 * drawing the menu entries.
 */
package com.drabelor.lookup.ui

import android.view.ViewConfiguration
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.CLEAR_WORD_HINT_TIMES
import com.drabelor.lookup.IncomingText
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.app
import com.drabelor.lookup.history.HistoryPage
import com.drabelor.lookup.popupOpacity
import com.drabelor.lookup.report.ReportSource
import com.drabelor.lookup.report.ReportSurface
import com.drabelor.lookup.translation.PageLines
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The height of the handle the card is dragged by. */
val CARD_HANDLE_HEIGHT: Dp = 24.dp

/** How the card follows a change of its content's height. */
val CARD_RESIZE: AnimationSpec<Float> = spring(stiffness = Spring.StiffnessMediumLow)

/** The same, when the change answers a tap and must keep up with it. */
val CARD_QUICK_RESIZE: AnimationSpec<Float> = tween(durationMillis = 150)

/** The most the popup card takes of the window's height. */
private const val CARD_SHARE = 0.85f

/**
 * Keeps the card from shrinking below the tallest it has been, up to [openHeight], so it does not
 * jump while its content changes; its measured height is recorded in [tallest].
 */
fun popupHeight(tallest: MutableState<Dp>, openHeight: Dp): Modifier = Modifier.layout { measurable, constraints ->
    val floor = minOf(tallest.value, openHeight).roundToPx().coerceIn(constraints.minHeight, constraints.maxHeight)
    // The floor is the tallest height seen so far, capped at openHeight and clamped into the
    // incoming constraints. For example, with tallest at 300dp and openHeight at 250dp, content
    // that wants 200dp is still measured at 250dp.
    val placeable = measurable.measure(constraints.copy(minHeight = floor))
    // The recorded height only grows, so the floor rises with the content until openHeight caps
    // it; the recorded value itself may pass openHeight.
    tallest.value = maxOf(tallest.value, placeable.height.toDp())
    // The card takes exactly the measured size, with its content placed at the origin.
    layout(placeable.width, placeable.height) { placeable.place(0, 0) }
}

/**
 * The lookup popup: a card over whatever is behind the window, holding the passage, its translation
 * and the dictionary results for the tapped word. Without a [request] it offers typing a text or
 * looking up copied text. A tap outside the card [dismisses][onDismiss] it.
 */
@Composable
fun LookupPopup(
    request: LookupRequest?,
    onRequest: (LookupRequest) -> Unit,
    onTypedSubmit: (LookupRequest) -> Unit,
    onLookUpCopied: () -> Unit,
    onCounted: (LookupRequest, Boolean) -> Unit,
    onDismiss: () -> Unit,
    onOpenApp: (() -> Unit)?,
    onSettingsAction: (MainTab, SettingsSection?) -> Unit,
    onOpenWord: (String) -> Unit,
    typingDefault: Boolean,
    blurred: Boolean,
    attachedImage: String?,
    onChangedImage: ((String?) -> Unit)?,
    pageLines: PageLines?,
    pageTranslation: PageTranslation?,
    pageTranslationShown: Boolean,
    onTogglePageTranslation: (Boolean) -> Unit,
    pageHistory: HistoryPage?,
    pageBubbleRead: BubbleSteps?,
    pageBubbleList: BubbleList?,
    readScreen: ReadScreen?,
    reportSource: () -> ReportSource,
) {
    val context = LocalContext.current
    val app = context.app
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // These settings are kept as State objects and read through .value inside callbacks such as
    // onSaved, so a callback sees the setting's current value when it runs.
    val currentCollectionId = app.settings.currentCollectionId.collectAsStateWithLifecycle()
    val translateByDefault = app.settings.translateByDefault.collectAsStateWithLifecycle()
    val closeOnSave = app.settings.closePopupOnSave.collectAsStateWithLifecycle()
    // This holds the ids of the collections whose card rests at the bottom; it is tested with `in`
    // below.
    val cardBottom by app.settings.popupCardBottom.collectAsStateWithLifecycle()
    val seeThrough by app.settings.popupSeeThrough.collectAsStateWithLifecycle()
    val trueBlack by app.settings.trueBlack.collectAsStateWithLifecycle()
    // The session receives no collection id and a no-op collection callback, so it starts without
    // a fixed collection; the collection picker below changes it through pickCollection.
    val session = rememberLookupSession(
        request = request,
        onRequest = onRequest,
        onTypedRequest = onTypedSubmit,
        onScanned = onCounted,
        collectionId = null,
        onCollection = {},
        // A save closes the popup when the settings ask for it.
        onSaved = { if (closeOnSave.value) onDismiss() },
        image = attachedImage,
        pageLines = pageLines,
        pageTranslation = pageTranslation,
        pageTranslationShown = pageTranslationShown,
        onPageTranslationShown = onTogglePageTranslation,
        page = pageHistory,
    )
    // An empty popup opened for typing starts with the text field.
    LaunchedEffect(request, typingDefault) {
        // A draft that already exists is left alone. The effect runs again whenever the request or
        // typingDefault changes.
        if (request == null && typingDefault && session.editedText == null) session.editedText = ""
    }
    // The report action is tied to the popup surface and sees the attached image.
    val report = rememberReportLookup(session, ReportSurface.POPUP, reportSource, attachedImage)
    // When the host gives no image callback, attaching does nothing.
    val onAttachImage: (String?) -> Unit = { onChangedImage?.invoke(it) }
    val picker = rememberImagePicker(LookupPopupPickImage(onAttachImage, session))
    // The picker is offered only when the host accepts image changes; otherwise attachImage is
    // null.
    val attachImage = picker.takeIf { onChangedImage != null }
    val scanImage = rememberScanScreenshot()

    // Where the card rests: at the top, or at the bottom for collections that keep it there.
    val collectionId = currentCollectionId.value
    // For example, if the current collection's id is stored in popupCardBottom, the card rests at
    // the bottom.
    val cardAtBottom = collectionId in cardBottom
    // The CardPlace is created once, with the side known at first composition; later changes of
    // side reach it through settleCard, not by creating a new one.
    val cardPlace = remember { CardPlace(cardAtBottom) }
    // followCardRest runs for as long as this CardPlace is kept.
    LaunchedEffect(cardPlace) { followCardRest(cardPlace) }
    // This runs again whenever the saved side changes, including after a drag or a tap on the
    // handle has saved a new side.
    LaunchedEffect(cardAtBottom) { settleCard(cardPlace, cardAtBottom) }
    // Mirroring follows where the card actually rests (restsAtBottom), not the saved setting.
    val mirrored = cardPlace.restsAtBottom
    // Each drag delta starts its own coroutine that moves the card. Starting a drag stops any
    // running settle. On release, the new side is saved first and then the card settles there. For
    // example, a release above the platform's minimum fling velocity with a positive (downward)
    // velocity picks the bottom, while a slow release at fraction 0.3 picks the top.
    val cardHeader = Modifier.draggable(
        orientation = Orientation.Vertical,
        state = rememberDraggableState { delta -> scope.launch { cardPlace.dragBy(delta) } },
        onDragStarted = {
            cardPlace.stop()
            cardPlace.dragging = true
        },
        onDragStopped = { velocity ->
            cardPlace.dragging = false
            cardPlace.velocity = velocity
            // A throw decides the side; a slow drag rests on the nearer one.
            val bottom = if (abs(velocity) >= ViewConfiguration.get(context).scaledMinimumFlingVelocity) velocity > 0f
            else cardPlace.fraction.value > 0.5f
            app.settings.setPopupCardBottom(collectionId, bottom)
            cardPlace.settle(bottom)
        },
    )

    // The card's sizing state, shared by its parts.
    val resizeQuickly = remember { QuickResize() }
    // The state is created again for each new passage. It starts true when the request already
    // carries a start, meaning the popup opens straight onto results.
    val openedForResults = remember(request?.passage) { mutableStateOf(request?.start != null) }
    // tallest is the height floor used by popupHeight; measured is the body's measured height,
    // which lookupPopupOpenForResults and lookupPopupToggleExplain may raise ahead of the next
    // measure.
    val tallest = remember { mutableStateOf(0.dp) }
    val measured = remember { mutableStateOf(0.dp) }
    val cardRoom = remember { mutableStateOf(0.dp) }
    val cardContentHeight = remember { mutableStateOf(0.dp) }
    val listHeight = remember { mutableStateOf(0.dp) }
    val passageItemHeight = remember { mutableStateOf(0.dp) }
    // The passage is uncapped until lookupPopupOpenForResults sets a cap.
    val passageCap = remember { mutableStateOf(Dp.Infinity) }
    val passageShown = remember { mutableStateOf(0.dp) }
    val passageOpened = remember { mutableStateOf(0.dp) }
    // These two values are filled in by onGloballyPositioned on the outer box, in root pixels.
    val popupLimit = remember { mutableIntStateOf(0) }
    val popupTop = remember { mutableStateOf(0f) }
    val translationLaidOut = remember { mutableStateOf(0.dp) }
    val translationWhole = remember { mutableStateOf(0.dp) }
    // This resets with each new passage, so a new translation has to arrive again.
    val translationCame = remember(request?.passage) { mutableStateOf(false) }
    // lookupPopupOpenForResults sets this when it folds the translation away; the effect below
    // clears it when the translation is restored.
    val translationAutoFolded = remember { mutableStateOf(false) }
    val folding = remember { mutableStateOf(false) }
    val addingTerm = remember { mutableStateOf(false) }
    val translationWanted = session.translationShown
    // This is captured once per passage, so later toggles do not change it.
    val translatedOnOpen = remember(request?.passage) { session.translationShown }
    // The animation starts at its end value, so the first composition shows no opening or closing
    // animation.
    val translationOpen = remember { Animatable(if (translationWanted) 1f else 0f) }
    // Opening waits for the translation's measured height, so the effect runs again once it is known.
    LaunchedEffect(translationWanted, translationWhole.value == 0.dp) {
        // The key uses whether the height is zero, not the height itself. The effect therefore
        // runs again when the height goes from unknown to known, but not on every later change of
        // height.
        animateTranslation(translationWanted, translationOpen, translationWhole)
    }
    // This is true only while the open or close animation is running.
    val translationMoving = translationOpen.isRunning
    // A translation counts as arrived when it is neither None nor Busy.
    val translationArrived = session.translation != PassageTranslation.None && session.translation != PassageTranslation.Busy
    // A translation folded away for the results comes back once the results close.
    LaunchedEffect(openedForResults.value) {
        // Only a fold made automatically is undone, and only after the results close.
        if (!openedForResults.value && translationAutoFolded.value) {
            translationAutoFolded.value = false
            // If the translation is already shown again, it is not toggled off.
            if (!session.translationShown) session.toggleTranslation()
        }
    }
    // The passage's line height, in pixels, is multiplied by five and then converted to dp.
    val fiveLines = with(density) { (passageLineHeight(false) * 5).toDp() }
    // The card's opacity follows the see-through, blur and true-black settings.
    val cardColor = MaterialTheme.colorScheme.surfaceContainer
        .copy(alpha = popupOpacity(seeThrough, blurred, trueBlack))
    val cardMoveLabel = stringResource(R.string.lookup_card_move)

    // The scrim's background and tap handling come before the insets and IME padding in the
    // modifier chain, so they cover the whole window, while the card's room is the padded area.
    // Keying the scrim's pointerInput on onDismiss restarts tap detection when the callback
    // changes.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = if (blurred) 0.15f else 0.4f))
            .pointerInput(onDismiss) { LookupPopupScrim(onDismiss)(this) }
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding()
            // The room the card has, in root pixels, for a passage dragged taller.
            .onGloballyPositioned {
                // popupTop is the padded area's top edge in root pixels.
                popupTop.value = it.positionInRoot().y
                // popupLimit is the padded area's bottom edge. For example, a top of 80px and a
                // height of 1800px give a limit of 1880.
                popupLimit.intValue = (it.positionInRoot().y + it.size.height).roundToInt()
            },
    ) {
        // This is in pixels and already excludes the system bars and the keyboard.
        val boxHeight = constraints.maxHeight
        // For example, 800dp of room gives the card at most 680dp.
        val maxHeight = this.maxHeight * CARD_SHARE
        // The open height is five passage lines plus RESULTS_ROOM plus three handle heights, but
        // never more than maxHeight.
        val openHeight = minOf(maxHeight, fiveLines + RESULTS_ROOM + CARD_HANDLE_HEIGHT * 3)
        var cardHeight by remember { mutableIntStateOf(0) }
        // free is the space left under the card, never negative. For example, a 2000px box with a
        // 1200px card leaves 800px, and a fraction of 0.5 offsets the card by 400px.
        cardPlace.free = (boxHeight - cardHeight).coerceAtLeast(0)
        // The picker marks the session's collection when it has one, and otherwise the collection
        // from the settings; creating a collection returns null.
        val collectionPicker: @Composable () -> Unit = {
            CollectionPicker(
                collections = session.collections.orEmpty(),
                currentId = session.collection?.id ?: collectionId,
                onSelect = session::pickCollection,
                onCreate = { name ->
                    session.createCollection(name)
                    null
                },
            )
        }
        val editActions: @Composable (String) -> Unit = { text -> PassageEditActions(text, request, session) }
        // The editor and message classes are called here, not handed on as the function types they
        // implement: the Compose compiler gives such classes no bridge for the composable call.
        val editorContent = LookupPopupEditor(session, typingDefault, editActions)
        val editor: @Composable (String, Boolean) -> Unit = { text, options -> editorContent(text, options) }
        // This lambda only invokes the message class, for the same reason given for the editor
        // above.
        val messageText: @Composable () -> Unit = { LookupPopupMessageText(session)() }
        // The offset lambda reads the card's fraction while the card is placed, so moving it
        // repositions the card without recomposing it. onSizeChanged feeds cardHeight, which in
        // turn sets free.
        Surface(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .offset { IntOffset(0, (cardPlace.fraction.value * cardPlace.free).roundToInt()) }
                .onSizeChanged { cardHeight = it.height }
                // Taps on the card stay on the card rather than reaching the scrim.
                .pointerInput(Unit) { detectKeptTaps() },
            shape = RoundedCornerShape(24.dp),
            color = cardColor,
            shadowElevation = 8.dp,
        ) {
            // With no request, the card shows the handle, the header, the draft editor, any
            // message, the empty actions and an optional link to recent lookups.
            if (request == null) {
                Column(Modifier.padding(start = 20.dp, end = 12.dp, bottom = 16.dp)) {
                    CardHandle(cardHeader, cardAtBottom, scope, app, collectionId, cardMoveLabel, cardPlace)
                    CollectionRow(
                        cardHeader, onSettingsAction, collectionPicker, readScreen, null, session, report,
                        translateByDefault.value, app, closeOnSave.value, addingTerm,
                    )
                    // The editor appears only while a draft exists; its second argument is true
                    // once the draft has non-blank text.
                    session.editedText?.let { text -> editor(text, text.isNotBlank()) }
                    LookupPopupMessageText(session)()
                    EmptyPopupActionsIfNoRequest(request, onLookUpCopied, readScreen)()
                    onOpenApp?.let {
                        TextButton(onClick = it) { Text(stringResource(R.string.lookup_recent)) }
                    }
                }
            } else {
                // The passage box is given the shared sizing states, which it reads and updates
                // while it lays out the passage.
                val passageBox = PassageTextContent(
                    density, fiveLines, translationWhole.value, translatedOnOpen, session, maxHeight,
                    translationMoving, translationOpen, translationWanted, mirrored, cardContentHeight, listHeight,
                    passageItemHeight, translationLaidOut, translationCame, openedForResults, cardRoom, passageCap,
                    passageShown, passageOpened, popupLimit, popupTop, measured, tallest, session::lookUp,
                    resizeQuickly, translationAutoFolded,
                )
                // The explain handler is rebuilt only when the session or maxHeight changes;
                // maxHeight is handed on as its plain dp number.
                val onExplain = remember(session, maxHeight) {
                    toggleExplain(session, maxHeight.value, measured, listHeight, passageItemHeight)
                }
                // The passage is drawn first, with its action row directly beneath it.
                val passageText: @Composable (LookupRequest, Modifier) -> Unit = { shown, modifier ->
                    passageBox(shown, modifier)
                    PassageActions(session, mirrored, tallest, folding, onExplain)
                }
                val lookupTranslation: @Composable (LookupRequest, Boolean) -> Unit = { shown, moving ->
                    LookupTranslationText(session, app, onSettingsAction, shown, moving)
                }
                // The translation text is wrapped in PassageBlock, which gets the open animation
                // and the measured heights.
                val translationText: @Composable (LookupRequest, Boolean) -> Unit = { shown, moving ->
                    PassageBlock(
                        moving, density, folding, measured, tallest, translationLaidOut, translationWanted,
                        translationOpen, translationArrived, translationWhole, translationCame, mirrored,
                        lookupTranslation, shown,
                    )
                }
                // The body is built from all the shared state and invoked at once.
                LookupPopupBody(
                    mirrored = mirrored,
                    draft = session.editedText,
                    translationMoving = translationMoving,
                    resizeQuickly = resizeQuickly,
                    maxHeight = maxHeight,
                    openHeight = openHeight,
                    measuring = Modifier.onSizeChanged { measured.value = with(density) { it.height.toDp() } },
                    cardRoom = cardRoom,
                    openedForResults = openedForResults,
                    tallest = tallest,
                    cardHeader = cardHeader,
                    cardAtBottom = cardAtBottom,
                    scope = scope,
                    app = app,
                    currentCollectionId = currentCollectionId,
                    cardMoveLabel = cardMoveLabel,
                    cardPlace = cardPlace,
                    onOpenNotebook = onSettingsAction,
                    collectionPicker = collectionPicker,
                    readScreen = readScreen,
                    request = request,
                    session = session,
                    report = report,
                    translateByDefault = translateByDefault,
                    closeOnSave = closeOnSave,
                    addingTerm = addingTerm,
                    steps = pageBubbleRead,
                    editActions = editActions,
                    attachImage = attachImage,
                    onClear = remember(context) { ClearLookupReference(context as LookupActivity) },
                    density = density,
                    cardContentHeight = cardContentHeight,
                    messageText = messageText,
                    bubbleList = pageBubbleList,
                    editor = editor,
                    onLookUpCopied = onLookUpCopied,
                    passageItemHeight = passageItemHeight,
                    attachedImage = { attachedImage(attachedImage, attachImage, onAttachImage, session, scanImage) },
                    passageText = passageText,
                    folding = folding,
                    measured = measured,
                    translationLaidOut = translationLaidOut,
                    translationWanted = translationWanted,
                    translationOpen = translationOpen,
                    translationArrived = translationArrived,
                    translationWhole = translationWhole,
                    translationCame = translationCame,
                    translationText = translationText,
                    listHeight = listHeight,
                    onOpenWord = onOpenWord,
                )()
            }
        }
    }
}

/** Under the passage: the translate toggle, and asking for the looked-up word's explanation. */
@Composable
internal fun PassageActions(
    session: LookupSession,
    mirrored: Boolean,
    tallest: MutableState<Dp>,
    folding: MutableState<Boolean>,
    onExplain: () -> Unit,
) {
    // The translate toggle always comes first; the explain chip follows only when the session
    // offers an explanation.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TranslationRowContent(session, mirrored, tallest, folding)
        if (session.explainOffered) {
            // The chip shows as selected whenever an explanation exists, in whatever state, that
            // is not None.
            FilterChip(
                selected = session.explanation != WordExplanation.None,
                onClick = onExplain,
                label = { Text(stringResource(R.string.lookup_explain)) },
                leadingIcon = {
                    Icon(painterResource(R.drawable.ic_sparkle), contentDescription = null, Modifier.size(FilterChipDefaults.IconSize))
                },
            )
        }
    }
}

/** While the passage is edited: look up the edited [text], and over a [request] leave the editing. */
@Composable
internal fun PassageEditActions(text: String, request: LookupRequest?, session: LookupSession) {
    val focusManager = LocalFocusManager.current
    // The lookup button appears only for non-blank text, and focus is cleared before the lookup so
    // the keyboard closes.
    if (text.isNotBlank()) {
        IconButton(onClick = {
            focusManager.clearFocus()
            session.lookUpEdited()
        }) { LookupEditDoneIcon() }
    }
    if (request != null) {
        // Clearing the draft returns the card to the request's passage.
        IconButton(onClick = { session.editedText = null }) { LookupNewIcon() }
    }
}

/** The bar the card is moved by: dragged up or down, or tapped to move the card to the other end. */
@Composable
internal fun CardHandle(
    modifier: Modifier,
    cardAtBottom: Boolean,
    scope: CoroutineScope,
    app: NotebookApplication,
    collectionId: String,
    label: String,
    cardPlace: CardPlace,
) {
    // A tap saves the opposite side and then moves the card there. Both use the cardAtBottom value
    // from this composition.
    Box(
        modifier
            .fillMaxWidth()
            .height(CARD_HANDLE_HEIGHT)
            .clickable(onClickLabel = label) {
                app.settings.setPopupCardBottom(collectionId, !cardAtBottom)
                scope.launch { cardPlace.settle(!cardAtBottom) }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The visible grip is a 32 by 4dp pill inside the full-width 24dp handle.
        Box(
            Modifier
                .size(width = 32.dp, height = 4.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)),
        )
    }
}

/** The card's header: the collection saves go to, and the menu of the popup's other actions. */
@Composable
internal fun CollectionRow(
    cardHeader: Modifier,
    onOpenNotebook: (MainTab, SettingsSection?) -> Unit,
    collectionPicker: @Composable () -> Unit,
    readScreen: ReadScreen?,
    request: LookupRequest?,
    session: LookupSession,
    report: (() -> Unit)?,
    translateByDefault: Boolean,
    app: NotebookApplication,
    closeOnSave: Boolean,
    addingTerm: MutableState<Boolean>,
) {
    val menuOpen = remember { mutableStateOf(false) }
    // These two values are passed on as State objects, so the menu entries read the latest
    // settings when tapped.
    val translateByDefaultState = rememberUpdatedState(translateByDefault)
    val closeOnSaveState = rememberUpdatedState(closeOnSave)
    Row(cardHeader.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The picker takes all the width the menu button leaves.
        Box(Modifier.weight(1f)) { collectionPicker() }
        Box {
            IconButton(onClick = { menuOpen.value = true }) {
                Icon(painterResource(R.drawable.ic_more_vert_24), contentDescription = stringResource(R.string.more_options))
            }
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                val content = DropdownMenuContent(
                    readScreen, request, session, onOpenNotebook, report, translateByDefaultState, app,
                    closeOnSaveState, menuOpen, addingTerm,
                )
                // The menu content is built on each composition and invoked as the receiver.
                with(content) { invoke() }
            }
        }
    }
    // A term for the collection, starting from the looked-up word.
    val collection = session.collection
    // The term sheet opens only when a collection is chosen. Closing it clears the flag, and its
    // text starts from the selected word, or nothing when no word is selected.
    if (addingTerm.value && collection != null) {
        TermEditorSheet(collection, null, session.selectedWord.orEmpty()) { addingTerm.value = false }
    }
}

/** While the passage is edited: looking up copied text instead, and reading the screen. */
@Composable
internal fun LookUpCopiedButton(request: LookupRequest, readScreen: ReadScreen?, onLookUpCopied: () -> Unit) {
    val context = LocalContext.current
    // Copied text that already is the passage is not offered again.
    val copied = remember(request.passage) {
        // After cleaning, copied text is offered only if some is left and it differs from the
        // passage; this is worked out once per passage.
        context.clipboardText()?.let(IncomingText::clean).let { it != null && it != request.passage }
    }
    FlowRow(Modifier.padding(end = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        EmptyPopupActionsContent(copied, onLookUpCopied, readScreen)(this)
    }
}

/** The empty popup's actions: look up the copied text, and read the screen. */
@Composable
internal fun EmptyPopupActions(onLookUpCopied: () -> Unit, readScreen: ReadScreen?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The clipboard is checked once while this stays composed, so text copied later does not show
    // the button.
    val copied = remember { context.hasClipboardText() }
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        EmptyPopupActionsContent(copied, onLookUpCopied, readScreen)(this)
    }
}

/**
 * The pill over the results: the clear-word hint for the first lookups, then for a while a pointer to
 * results out of view, which scrolls to them (after [onClick]).
 */
@Composable
internal fun ResultsPill(
    session: LookupSession,
    list: LazyListState,
    modifier: Modifier,
    mirrored: Boolean,
    firstResult: Int = 1,
    onClick: (() -> Unit)? = null,
) {
    val app = LocalContext.current.app
    val scope = rememberCoroutineScope()
    val span = session.wordSpan
    val hinting = remember { mutableStateOf(false) }
    val expired = remember(span) { mutableStateOf(false) }
    LaunchedEffect(span) {
        // The hint flashes only for a word span and only while the shown-hint count is below
        // CLEAR_WORD_HINT_TIMES; otherwise hinting is turned off.
        if (span != null && app.settings.clearWordHints.value < CLEAR_WORD_HINT_TIMES) flashClearWordHint(app, hinting)
        else hinting.value = false
    }
    // The pointer's expiry restarts with each new word span.
    LaunchedEffect(span) { if (span != null) expireResultsPill(expired) }
    val hidden by remember(list, firstResult) {
        // For example, with firstResult 1 and only item 0 visible, no result is in view, so hidden
        // is true.
        derivedStateOf { list.layoutInfo.visibleItemsInfo.none { it.index >= firstResult } }
    }
    // With no results found, the count is zero and the pointer stays hidden.
    val count = session.found?.entries?.size ?: 0
    Box(modifier.padding(8.dp)) {
        AnimatedVisibility(hinting.value) { ResultsPillContent(session.lookedUpWord) }
        // The hint takes priority; the pointer needs no hint, no expiry, results out of view and
        // at least one result.
        AnimatedVisibility(!hinting.value && !expired.value && hidden && count > 0) {
            // The caller's callback runs before the scroll starts.
            Surface(
                onClick = {
                    onClick?.invoke()
                    scope.launch { scrollToFirstItem(list) }
                },
                shape = CircleShape,
                color = MaterialTheme.colorScheme.secondaryContainer,
                shadowElevation = 2.dp,
            ) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // When mirrored, the arrow points up; otherwise it points down.
                    Icon(
                        if (mirrored) Icons.Filled.ArrowUpward else Icons.Filled.ArrowDownward,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(pluralStringResource(R.plurals.lookup_results, count, count), style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}

/**
 * A word was tapped: the card opens for the results, the passage keeping the height it shows (at least
 * five lines), and a translation that would leave the results no room folds away.
 */
internal fun lookupPopupOpenForResults(
    resizeQuickly: QuickResize,
    fiveLines: Dp,
    session: LookupSession,
    maxHeight: Dp,
    openedForResults: MutableState<Boolean>,
    passageCap: MutableState<Dp>,
    passageShown: MutableState<Dp>,
    translationAutoFolded: MutableState<Boolean>,
    measured: MutableState<Dp>,
    listHeight: MutableState<Dp>,
    passageItemHeight: MutableState<Dp>,
) {
    // Returning here makes the opening happen once, until openedForResults is reset.
    if (openedForResults.value) return
    resizeQuickly.next = true
    openedForResults.value = true
    // For example, with five lines at 120dp, a passage showing 90dp is capped at 120dp, and one
    // showing 200dp is capped at 200dp.
    passageCap.value = maxOf(fiveLines, passageShown.value)
    // The translation folds when the passage item plus RESULTS_ROOM would pass maxHeight. The flag
    // records the fold so it is undone once the results close.
    if (session.translationShown && passageItemHeight.value + RESULTS_ROOM > maxHeight) {
        session.toggleTranslation()
        translationAutoFolded.value = true
    }
    // For example, with measured at 300dp, a 250dp passage, a 200dp list and a 680dp maxHeight,
    // measured becomes 450dp.
    measured.value = minOf(maxHeight, maxOf(measured.value, passageItemHeight.value + listHeight.value))
}

/** Asks for the word's explanation (or hides it) and, when asked, lets the card grow for it. */
internal fun lookupPopupToggleExplain(
    session: LookupSession,
    maxHeight: Float,
    measured: MutableState<Dp>,
    listHeight: MutableState<Dp>,
    passageItemHeight: MutableState<Dp>,
) {
    // The card grows only when toggleExplain reports that the explanation was asked for; hiding it
    // leaves the height as it is.
    if (session.toggleExplain()) {
        // Room for the explanation is RESULTS_ROOM added on top of the passage and the list, still
        // capped at maxHeight, which comes back from its plain number to dp.
        measured.value = minOf(maxHeight.dp, maxOf(measured.value, passageItemHeight.value + listHeight.value + RESULTS_ROOM))
    }
}

/** Attaches the [picked] image (null takes it off) to the lookup and to the words already saved from it. */
internal fun setImage(onAttachImage: (String?) -> Unit, session: LookupSession, picked: String?) {
    // The host is told first, and then the session stores the image with the words already saved
    // from this lookup.
    onAttachImage(picked)
    session.saveImageWithSavedWords(picked)
}

// The popup menu's entries (DropdownMenuContent).

@Composable
internal fun ReadLabel() = Text(stringResource(R.string.lookup_read_screen))

/**
 * The icons here have no content description, so each entry is named only by its matching label.
 */
@Composable
internal fun ReadIcon() = Icon(painterResource(R.drawable.ic_volume_up_24), contentDescription = null)

@Composable
internal fun AddTermLabel() = Text(stringResource(R.string.term_add))

@Composable
internal fun AddTermIcon() = Icon(painterResource(R.drawable.ic_note_add), contentDescription = null)

@Composable
internal fun OpenNotebookLabel() = Text(stringResource(R.string.lookup_open_notebook))

@Composable
internal fun OpenNotebookIcon() = Icon(Icons.AutoMirrored.Outlined.MenuBook, contentDescription = null)

@Composable
internal fun SettingsLabel() = Text(stringResource(R.string.tab_settings))

@Composable
internal fun SettingsIcon() = Icon(Icons.Outlined.Settings, contentDescription = null)

@Composable
internal fun ReportSentenceLabel() = Text(stringResource(R.string.report_title))

@Composable
internal fun ReportSentenceIcon() = Icon(Icons.Outlined.Flag, contentDescription = null)

@Composable
internal fun TranslateByDefaultLabel() = Text(stringResource(R.string.lookup_translate_by_default))

@Composable
internal fun TranslateByDefaultIcon() = Icon(Icons.Outlined.Translate, contentDescription = null)

@Composable
internal fun CloseOnSaveLabel() = Text(stringResource(R.string.lookup_close_on_save))

@Composable
internal fun CloseOnSaveIcon() = Icon(Icons.Outlined.Close, contentDescription = null)
