/*
 * Provides shared Compose pieces for the lookup screens: notebook queries that reload on change,
 * scroll helpers, Japanese text sizing, a furigana heading with its own layout, chips, menus and
 * collection naming. Japanese sizing comes from LocalJapaneseTextScale, applied through
 * japaneseStyle, japaneseSize and the private scaled helper. To create a collection, the picker
 * opens NameDialog, which validates the name locally, then passes it to the caller's callback; a
 * returned error string keeps the dialog open. Scrolling back to the top is driven either by the
 * overlay button, which watches the first visible index, or by ScrollToTopOn, which collects an
 * external request flow.
 */
package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.Furigana
import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.Collection
import com.drabelor.lookup.notebook.InvalidCollectionNameException
import com.drabelor.lookup.notebook.NotebookDatabase
import com.drabelor.lookup.notebook.validateCollectionName
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How far the list has to scroll before the overlay button will jump back to the top. */
private const val SCROLL_TO_TOP_AFTER = 5

/**
 * Locale list attached to Japanese text, so that text shaping and font fallback treat the
 * characters as Japanese.
 */
val Japanese = LocaleList("ja")

/** Extra scale applied to Japanese text on top of the theme's sizes. */
val LocalJapaneseTextScale: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

/**
 * Runs [load] off the main thread and reruns it whenever the notebook changes or any of
 * [keys] changes.
 */
@Composable
fun <T> rememberNotebookQuery(
    notebook: NotebookDatabase,
    initial: T,
    vararg keys: Any?,
    load: NotebookDatabase.() -> T,
): State<T> {
    // Each emission of the notebook's change flow becomes a new key for produceState below.
    // Collection pauses while the lifecycle is below STARTED, so changes arriving in the
    // background trigger no reload until the screen is started again.
    val changes by notebook.changes.collectAsStateWithLifecycle()
    // produceState restarts its producer whenever changes or any key differs, and it cancels a
    // load still in flight. The state keeps its previous value until the new load completes, so
    // the screen shows stale data rather than flashing back to initial.
    return produceState(initial, changes, *keys) {
        // The load runs on the IO dispatcher so database reads stay off the main thread; value is
        // assigned only once load returns.
        value = withContext(Dispatchers.IO) { load(notebook) }
    }
}

/** Fades out the edges that [scroll] can still scroll towards, over at most a third of the extent. */
fun Modifier.fadingEdges(
    scroll: ScrollableState,
    length: Dp,
    orientation: Orientation = Orientation.Vertical,
): Modifier = graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        // Content is drawn first so the DstIn rectangles below can remove alpha from it. The
        // Offscreen compositing strategy set above keeps this masking inside the layer instead of
        // erasing whatever is drawn behind it.
        drawContent()
        val vertical = orientation == Orientation.Vertical
        val extent = if (vertical) size.height else size.width
        // The fade is capped at a third of the extent so the two fades cannot overlap. For
        // example, a 48 dp length at density 2 is 96 px, and on a 150 px tall list each fade
        // becomes 50 px.
        val edge = length.toPx().coerceAtMost(extent / 3)
        // Canvas coordinates are not mirrored in right-to-left layouts. In a horizontal RTL list
        // the scroll start is therefore the right-hand edge, and the two edges swap.
        val reversed = !vertical && layoutDirection == LayoutDirection.Rtl

        // Masks the content with a gradient that is transparent at the outer edge.
        fun fadeEdge(atStart: Boolean) {
            // The band starts at 0 for the leading edge, or at extent minus edge for the trailing
            // one; a 300 px extent with a 50 px band gives 250.
            val start = if (atStart) 0f else extent - edge
            // The gradient always runs from transparent at the outer edge to opaque at the inner
            // edge, so the stop order flips between the two edges.
            val stops = arrayOf(
                0f to (if (atStart) Color.Transparent else Color.Black),
                1f to (if (atStart) Color.Black else Color.Transparent),
            )
            val brush = if (vertical) {
                Brush.verticalGradient(*stops, startY = start, endY = start + edge)
            } else {
                Brush.horizontalGradient(*stops, startX = start, endX = start + edge)
            }
            // DstIn keeps the existing pixels in proportion to the brush's alpha. The content
            // therefore vanishes at the outer edge and is unchanged at the band's inner end.
            drawRect(
                brush = brush,
                topLeft = if (vertical) Offset(0f, start) else Offset(start, 0f),
                size = if (vertical) Size(size.width, edge) else Size(edge, size.height),
                blendMode = BlendMode.DstIn,
            )
        }

        // An edge fades only while more content lies beyond it, so a list resting at its top shows
        // a crisp top edge.
        if (scroll.canScrollBackward) fadeEdge(!reversed)
        if (scroll.canScrollForward) fadeEdge(reversed)
    }

/** [style] tagged as Japanese and scaled by [LocalJapaneseTextScale]. */
@Composable
fun japaneseStyle(style: TextStyle): TextStyle {
    // An unspecified size or a scale of exactly 1 is passed through unchanged by scaled, so a
    // theme's unspecified line height stays unspecified.
    val scale = LocalJapaneseTextScale.current
    return style.copy(
        fontSize = style.fontSize.scaled(scale),
        localeList = Japanese,
        lineHeight = style.lineHeight.scaled(scale),
    )
}

/**
 * Scales a fixed size, such as the heading sizes in WordHeading, by the current Japanese text
 * scale; 24 sp at scale 1.25 gives 30 sp.
 */
@Composable
fun japaneseSize(size: TextUnit): TextUnit = size.scaled(LocalJapaneseTextScale.current)

/** The display name of a dictionary language code, or the code itself when it is unknown. */
@Composable
fun languageName(code: String): String {
    // Codes are matched exactly and case-sensitively against this fixed set; anything else yields
    // null.
    val name = when (code) {
        "zh-Hans" -> R.string.language_zh_hans
        "zh-Hant" -> R.string.language_zh_hant
        "dut" -> R.string.language_dut
        "eng" -> R.string.language_eng
        "fre" -> R.string.language_fre
        "ger" -> R.string.language_ger
        "hun" -> R.string.language_hun
        "rus" -> R.string.language_rus
        "slv" -> R.string.language_slv
        "spa" -> R.string.language_spa
        "swe" -> R.string.language_swe
        else -> null
    }
    // An unmapped code falls through to the raw code, so any other language is labelled with its
    // code rather than left blank.
    return name?.let { stringResource(it) } ?: code
}

/** A word's headword with its furigana rendered above it. */
@Composable
fun WordHeading(
    headword: String,
    reading: String?,
    modifier: Modifier = Modifier,
    large: Boolean = true,
) {
    // Segmentation is remembered per headword and reading pair so recomposition does not repeat
    // it; a null reading is passed as an empty string.
    val segments = remember(headword, reading) { Furigana.segments(headword, reading.orEmpty()) }
    // When no segment carries a reading, the reading row gets zero height and the reading is left
    // out of the spoken description.
    val hasReading = segments.any { it.reading != null }
    // Accessibility services hear the headword, then the reading, joined by a comma.
    // clearAndSetSemantics hides the separate Text children so each fragment is not read on its
    // own.
    val semanticText = listOfNotNull(headword, reading.takeIf { hasReading }).joinToString(", ")

    // Styles are resolved during composition and captured by the content below.
    val readingStyle = japaneseStyle(MaterialTheme.typography.labelMedium)
    val readingColor = MaterialTheme.colorScheme.onSurfaceVariant
    val textStyle = japaneseStyle(LocalTextStyle.current)
    val fontSize = japaneseSize(if (large) 24.sp else 18.sp)

    // Children are emitted in two runs: one base Text per segment, then one reading Text for each
    // segment that has a reading. The measure block depends on this order to split the
    // measurables.
    Layout(
        modifier = modifier.clearAndSetSemantics { contentDescription = semanticText },
        content = {
            segments.forEach { segment ->
                Text(
                    segment.text,
                    fontSize = fontSize,
                    style = textStyle,
                    fontWeight = FontWeight.Medium,
                )
            }
            segments.forEach { segment ->
                val rt = segment.reading ?: return@forEach
                Text(rt, style = readingStyle, color = readingColor, maxLines = 1)
            }
        },
    ) { measurables, constraints ->
        val looseConstraints = constraints.copy(minWidth = 0, maxWidth = Constraints.Infinity, minHeight = 0)
        // The first segments.size measurables are the bases and the rest are the readings. Each is
        // measured with the loose, unbounded-width constraints, so no text is wrapped or squeezed
        // by the parent.
        val bases = measurables.take(segments.size).map { it.measure(looseConstraints) }
        val rts = measurables.drop(segments.size).map { it.measure(looseConstraints) }
        // The reading row is as tall as the tallest reading; all bases sit below it on a shared
        // top line.
        val rtRowHeight = if (hasReading) rts.maxOf { it.height } else 0
        val baseWidth = bases.sumOf { it.width }
        val baseHeight = bases.maxOf { it.height }

        // Reading centered over its segment; a reading wider than the text it annotates never
        // collides with the reading before it.
        val baseStarts = bases.runningFold(0) { start, base -> start + base.width }
        // Starting at zero also keeps a wide first reading from hanging off the left edge, because
        // its start is raised to at least 0.
        var lastRtEnd = 0
        var rtIndex = 0
        // rtIndex steps through rts only for segments that have a reading, since rts holds no
        // entry for the others.
        val rtStarts = segments.mapIndexedNotNull { index, segment ->
            segment.reading ?: return@mapIndexedNotNull null
            val rt = rts[rtIndex++]
            // With integer division, a 20 px base starting at 30 with a 40 px reading centres at
            // 30 + (20 - 40) / 2 = 20. If the previous reading ended at 26, the start is pushed to
            // 26 and this reading ends at 66.
            val centered = baseStarts[index] + (bases[index].width - rt.width) / 2
            val start = maxOf(centered, lastRtEnd)
            lastRtEnd = start + rt.width
            start
        }

        // The width covers whichever reaches further, the bases or the last reading, so an
        // overhanging final reading gets room. The width is then capped at the parent's maximum
        // width.
        layout(
            width = maxOf(baseWidth, lastRtEnd).coerceAtMost(constraints.maxWidth),
            height = rtRowHeight + baseHeight,
        ) {
            // placeRelative mirrors x in right-to-left layouts. Each reading is placed so its
            // bottom meets the bottom of the reading row, which puts shorter readings directly on
            // top of the base text.
            bases.forEachIndexed { index, base -> base.placeRelative(baseStarts[index], rtRowHeight) }
            rts.forEachIndexed { index, rt ->
                rt.placeRelative(rtStarts[index], rtRowHeight - rt.height)
            }
        }
    }
}

/** A small rounded chip, clickable and marked with an arrow when [onClick] is given. */
@Composable
fun Tag(
    text: String,
    modifier: Modifier = Modifier,
    onClickLabel: String? = null,
    onClick: (() -> Unit)? = null,
    muted: Boolean = false,
) {
    // A 50 percent corner radius makes a pill shape whatever the chip's height.
    val shape = RoundedCornerShape(50)
    // Muted chips use the surface-variant colour pair and the others use the tertiary-container
    // pair, so text and background always come from matching roles.
    val contentColor =
        if (muted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onTertiaryContainer
    Row(
        modifier = modifier
            .clip(shape)
            .background(
                if (muted) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.tertiaryContainer,
            )
            .then(
                if (onClick != null) {
                    // The click handler is added after the clip, so the ripple follows the rounded
                    // shape; onClickLabel gives accessibility services a name for the action.
                    Modifier.clickable(onClickLabel = onClickLabel, onClick = onClick)
                } else {
                    Modifier
                },
            )
            .padding(start = 8.dp, end = if (onClick != null) 4.dp else 8.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, style = MaterialTheme.typography.labelSmall, maxLines = 1, color = contentColor)
        // When this arrow follows the text, the end padding above is 4 dp instead of 8 dp.
        if (onClick != null) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = contentColor,
            )
        }
    }
}

/** Whether this collection is the Inbox. */
fun isInbox(collection: Collection): Boolean = collection.id == "inbox"

/** The Inbox is shown under its localized name unless it was renamed. */
@Composable
fun collectionName(collection: Collection): String =
    if (isInbox(collection) && collection.name == "Inbox") stringResource(R.string.inbox)
    else collection.name

/**
 * Context-based counterpart for callers outside composition. It must apply the same rule as the
 * composable version: the Inbox id with the stored name Inbox shows the localized string, and any
 * other name shows as stored.
 */
fun collectionName(context: Context, collection: Collection): String =
    if (isInbox(collection) && collection.name == "Inbox") context.getString(R.string.inbox)
    else collection.name

/** The message for a rejected collection name, or [fallback] for any other error. */
fun collectionError(context: Context, error: Throwable, fallback: Int): String =
    context.getString(
        when (error) {
            is InvalidCollectionNameException -> error.reason
            else -> fallback
        },
    )

/** A dropdown for choosing the current collection or creating a new one. */
@Composable
fun CollectionPicker(
    collections: List<Collection>,
    currentId: String,
    onSelect: (String) -> Unit,
    onCreate: (String) -> String?,
    modifier: Modifier = Modifier,
) {
    // The menu flag uses plain remember, so an open menu closes on a configuration change, unlike
    // the dialog flag below.
    var expanded by remember { mutableStateOf(false) }
    // Saveable so an open dialog survives configuration changes.
    var creating by rememberSaveable { mutableStateOf(false) }
    // When currentId matches no collection, the button falls back to the localized Inbox label.
    val current = collections.firstOrNull { it.id == currentId }
    Box(modifier = modifier) {
        TextButton(onClick = { expanded = true }) {
            // Weight with fill false lets the label shrink to leave room for the arrow icon, and
            // widthIn caps it at 220 dp before it ellipsizes.
            Text(
                current?.let { collectionName(it) } ?: stringResource(R.string.inbox),
                modifier = Modifier.weight(1f, fill = false).widthIn(max = 220.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Icon(Icons.Filled.ArrowDropDown, contentDescription = stringResource(R.string.collection_choose))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The current collection gets a check mark. Choosing any entry, including the current
            // one, closes the menu and calls onSelect.
            collections.forEach { collection ->
                DropdownMenuItem(
                    text = {
                        Text(
                            collectionName(collection),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    },
                    leadingIcon = {
                        if (collection.id == currentId) Icon(Icons.Filled.Check, contentDescription = null)
                    },
                    onClick = {
                        expanded = false
                        onSelect(collection.id)
                    },
                )
            }
            HorizontalDivider()
            // This entry only closes the menu and opens the dialog; the name itself is collected
            // by NameDialog below.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.collection_new)) },
                leadingIcon = { Icon(Icons.Filled.Add, contentDescription = null) },
                onClick = {
                    expanded = false
                    creating = true
                },
            )
        }
    }
    if (creating) {
        // The dialog starts empty. The string onCreate returns is the message NameDialog shows,
        // and null means the collection was created.
        NameDialog(
            title = stringResource(R.string.collection_new),
            initial = "",
            confirm = stringResource(R.string.action_create),
            onDismiss = { creating = false },
            onConfirm = { name ->
                val error = onCreate(name)
                // A successful creation closes the dialog; an error keeps it open.
                if (error == null) creating = false
                error
            },
        )
    }
}

/** A chip that opens a menu of [options]; [optionLabel] names each option, and [current] is checked. */
@Composable
fun <T> MenuChip(
    label: String,
    selected: Boolean,
    options: List<T>,
    current: T,
    optionLabel: @Composable (T) -> String,
    onChange: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each chip keeps its own menu-open flag, which is not saved across configuration changes.
    var expanded by remember { mutableStateOf(false) }
    Box {
        FilterChip(
            selected = selected,
            onClick = { expanded = true },
            label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            modifier = modifier,
            trailingIcon = WordsChipDropDownIcon.content,
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Choosing an option closes the menu and reports it through onChange. The chip stores
            // no selection, so current and selected must come from the caller.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { MenuChipOptionLabel(optionLabel, option)() },
                    leadingIcon = { MenuChipCheckIcon(option, current)() },
                    onClick = {
                        expanded = false
                        onChange(option)
                    },
                )
            }
        }
    }
}

/** A button showing [current] that opens a menu of the [options] that [include] lets through. */
@Composable
fun <T> DropdownChoice(
    options: List<T>,
    current: T,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    include: (T) -> Boolean = { true },
) {
    // The button always shows label(current), even when include would keep current out of the
    // menu.
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }) {
            Text(label(current), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Only options that pass include are listed. The check mark compares each option with
            // current by equals.
            options.filter(include).forEach { option ->
                DropdownMenuItem(
                    text = { Text(label(option)) },
                    leadingIcon = { if (option == current) Icon(Icons.Filled.Check, contentDescription = null) },
                    onClick = {
                        expanded = false
                        onSelect(option)
                    },
                )
            }
        }
    }
}

/** A toggle chip with a check while [selected]. */
@Composable
fun SelectableChip(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The check icon is passed only while the chip is selected, sized to
    // FilterChipDefaults.IconSize. Passing null otherwise lets the chip lay out without an icon
    // slot.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        enabled = enabled,
        leadingIcon = if (selected) {
            { Icon(Icons.Filled.Check, contentDescription = null, Modifier.size(FilterChipDefaults.IconSize)) }
        } else {
            null
        },
    )
}

/** The small title over a group of fields or list items. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A round patch of [color], [size] across, outlined so that light colours still show. */
@Composable
fun ColorSwatch(color: Color, size: Dp) {
    // The border is drawn after the clip and background, on the same CircleShape, so the 1 dp
    // outline sits over the colour at the rim.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(color)
            .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
    )
}

/** An ISO-8601 instant (as the notebook stores it) as a local date, or null when it does not parse. */
fun formatDate(iso: String): String? =
    runCatching {
        // Any string that Instant.parse rejects throws, and runCatching turns that into null. The
        // date is taken in the device's default zone, so an instant near midnight UTC can appear
        // as the neighbouring day.
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .format(Instant.parse(iso).atZone(ZoneId.systemDefault()))
    }.getOrNull()

/** An ISO-8601 instant as a local time of day; an instant that does not parse is returned as it is. */
fun formatTime(iso: String): String =
    runCatching {
        // Unlike formatDate, a parse failure returns the input string unchanged, so the caller
        // always has something to display.
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .format(Instant.parse(iso).atZone(ZoneId.systemDefault()))
    }.getOrDefault(iso)

// --- Dialogs ---

/**
 * A one-field name dialog. The name is validated first; [onConfirm] returns an error message
 * to show, or null.
 */
@Composable
fun NameDialog(
    title: String,
    initial: String,
    confirm: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> String?,
) {
    // Text and selection are saved together through TextFieldValue.Saver. The initial value
    // selects the whole string, so typing replaces a prefilled name.
    var text by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(initial, selection = TextRange(0, initial.length)))
    }
    val name = text.text
    // The error is saveable as well, so a rejected name keeps its message after rotation.
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    val context = LocalContext.current
    // Local validation runs first, and its string resource is shown if present. onConfirm is
    // called only when validateCollectionName returns null, and its result, null on success,
    // becomes the shown error.
    val submit = {
        error = validateCollectionName(name)?.let { context.getString(it) } ?: onConfirm(name)
    }
    // The confirm button and the keyboard Done action both go through submit, so both apply the
    // same checks. The error is cleared only when the text actually changes, not on a cursor or
    // selection move.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = {
                    if (it.text != name) error = null
                    text = it
                },
                label = { Text(stringResource(R.string.field_collection_name)) },
                supportingText = error?.let { { Text(it) } },
                isError = error != null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                modifier = Modifier.focusRequester(focus),
            )
            // Focus is requested once, after the dialog's own first composition has attached the requester.
            LaunchedEffect(Unit) { focus.requestFocus() }
        },
        confirmButton = { TextButton(onClick = { submit() }) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
    )
}

/** An overlay button, shown once [state] is scrolled far enough, that scrolls back to the top. */
@Composable
fun ScrollToTopButton(state: LazyListState, modifier: Modifier = Modifier) {
    // derivedStateOf: the check runs per scroll frame, the visibility flips once per crossing.
    val scrolledPastThreshold by remember(state) {
        // With SCROLL_TO_TOP_AFTER at 5, the button appears once item 5, the sixth item, is the
        // first visible one. It hides again when item 4 or an earlier item is first.
        derivedStateOf { state.firstVisibleItemIndex >= SCROLL_TO_TOP_AFTER }
    }
    // The scope is tied to this composable, so leaving the screen cancels an unfinished scroll
    // animation.
    val scope = rememberCoroutineScope()
    AnimatedVisibility(
        visible = scrolledPastThreshold,
        modifier = modifier,
        enter = fadeIn() + scaleIn(),
        exit = fadeOut() + scaleOut(),
    ) {
        // The animation runs all the way to item 0. Once the first visible index drops below the
        // threshold, the button fades out while the scroll is still running.
        SmallFloatingActionButton(onClick = { scope.launch { state.animateScrollToItem(0) } }) {
            Icon(Icons.Filled.ArrowUpward, contentDescription = stringResource(R.string.action_scroll_to_top))
        }
    }
}

/** Scrolls [state] back to the top whenever [requests] emits; does nothing without requests. */
@Composable
fun ScrollToTopOn(requests: ScrollToTopRequests?, state: LazyListState) {
    // The effect restarts when either argument changes, cancelling the previous collection. With
    // null requests the safe call skips collecting, and the effect ends immediately.
    LaunchedEffect(requests, state) {
        // Emissions are handled one at a time: each scroll animation finishes before the next
        // emission is taken.
        requests?.flow?.collect { state.animateScrollToItem(0) }
    }
}

/** The line height of passage text (20 sp, or 22 sp when [large]), with room for the Japanese glyphs. */
fun passageLineHeight(large: Boolean): TextUnit = if (large) 35.sp else 32.sp

/** The passage text size, in points, at the Japanese text [scale]. */
fun passagePoints(scale: Float): Int = (20 * scale).roundToInt()

/**
 * TextUnit arithmetic on an unspecified value throws, so unspecified values are returned
 * untouched. A scale of exactly 1 also skips the multiplication.
 */
private fun TextUnit.scaled(scale: Float): TextUnit =
    if (isUnspecified || scale == 1f) this else this * scale
