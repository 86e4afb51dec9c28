package com.drabelor.lookup.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.text.format.DateUtils
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.R
import com.drabelor.lookup.app
import com.drabelor.lookup.history.LookupHistoryEntry
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** The radius kept around the looked-up word in a recent entry's excerpt. */
private const val RECENT_EXCERPT_RADIUS = 18

/** The smallest a downsampled thumbnail may get on its shorter side, in pixels. */
private const val THUMBNAIL_MIN_SIDE = 256

/**
 * The fraction of a recent entry's width it must be swiped before it crosses into
 * pinned or removed.
 */
private const val SWIPE_THRESHOLD = 0.4f

/** How many times the platform touch slop a drag on a recent row needs to start a swipe. */
private const val SWIPE_TOUCH_SLOP_FACTOR = 3f

/**
 * When an entry was looked up: the time alone if that was today, the relative span
 * in days otherwise.
 */
fun lookedUpWhen(
    context: Context,
    at: Long,
    now: Long = System.currentTimeMillis(),
): String = if (DateUtils.isToday(at)) {
    // Today's entries show only the time.
    DateUtils.formatDateTime(context, at, DateUtils.FORMAT_SHOW_TIME)
} else {
    // Older entries are given in whole days at least, never hours or minutes.
    DateUtils.getRelativeTimeSpanString(at, now, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH)
        .toString()
}

/**
 * The recent passages under a header with a clear button; nothing at all when there
 * are none. Each row can be swiped to pin or remove it and tapped to open it.
 */
@Composable
fun RecentLookups(
    entries: List<LookupHistoryEntry>,
    state: LazyListState,
    collectionName: (String) -> String,
    onOpen: (LookupHistoryEntry) -> Unit,
    onPin: (LookupHistoryEntry, Boolean) -> Unit,
    onRemove: (LookupHistoryEntry) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no entries, neither the header nor the clear button is shown.
    if (entries.isEmpty()) return
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 16.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SectionLabel(
                stringResource(R.string.lookup_recent),
                Modifier.weight(1f),
            )
            TextButton(onClick = onClear) {
                Text(stringResource(R.string.lookup_clear))
            }
        }
        LazyColumn(
            state = state,
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(
                start = 20.dp,
                end = 12.dp,
                bottom = 96.dp,
            ),
        ) {
            // Keying on the entry keeps each row's swipe state with its entry when the list
            // reorders or an entry is removed.
            items(entries, key = { "recent:${it.key}" }) { entry ->
                SwipeableRecentPassage(
                    entry,
                    onPin = { onPin(entry, !entry.pinned) },
                    onRemove = { onRemove(entry) },
                ) {
                    RecentPassage(
                        entry,
                        entry.collectionId?.let { collectionName(it) },
                        onClick = { onOpen(entry) },
                    )
                }
            }
        }
    }
}

/**
 * Swipe start to end past the threshold to pin or unpin, end to start to remove.
 * Both actions are also offered as accessibility actions.
 */
@Composable
internal fun SwipeableRecentPassage(
    entry: LookupHistoryEntry,
    onPin: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The state below is remembered with its callbacks, so route the latest ones
    // through state the lambda reads.
    val currentOnPin by rememberUpdatedState(onPin)
    val currentOnRemove by rememberUpdatedState(onRemove)
    val feedback = LocalHapticFeedback.current
    val density = LocalDensity.current
    // The swipe itself needs a larger touch slop than the platform's.
    val viewConfiguration = LocalViewConfiguration.current
    // Delegation keeps every other platform value; only the touch slop is scaled, tripled by the
    // factor.
    val swipeViewConfiguration = remember(viewConfiguration) {
        object : ViewConfiguration by viewConfiguration {
            override val touchSlop: Float =
                viewConfiguration.touchSlop * SWIPE_TOUCH_SLOP_FACTOR
        }
    }
    // The row's measured width, read by the swipe threshold and the haptics.
    var width by remember { mutableIntStateOf(0) }
    val ref = remember { SwipeStateRef() }
    // A new state is made when density changes, which drops any swipe in progress.
    val state = remember(density) {
        SwipeToDismissBoxState(
            initialValue = SwipeToDismissBoxValue.Settled,
            density = density,
            confirmValueChange = { value ->
                val far = swipedFarEnough(ref.state?.requireOffset() ?: 0f, width)
                when (value) {
                    SwipeToDismissBoxValue.StartToEnd -> {
                        if (far) currentOnPin()
                        // Pinning always refuses the change, so the row springs back and stays in
                        // the list.
                        false
                    }
                    SwipeToDismissBoxValue.EndToStart -> {
                        if (far) currentOnRemove()
                        // A removed row must leave the list; a pinned one stays put.
                        far
                    }
                    // Settling is always allowed so a cancelled or refused swipe can return.
                    SwipeToDismissBoxValue.Settled -> true
                }
            },
            positionalThreshold = { it * SWIPE_THRESHOLD },
        ).also { ref.state = it }
    }
    // A haptic tick whenever the swipe goes past the threshold, to either side; coming back is silent.
    LaunchedEffect(state, width) {
        // Before the first measure the width is zero and no offset could count as far enough; the
        // effect restarts once the width is known.
        if (width == 0) return@LaunchedEffect
        // Reducing the offset to a boolean and dropping repeats means movement on one side of the
        // threshold adds no further ticks.
        snapshotFlow { state.requireOffset() }
            .map { swipedFarEnough(it, width) }
            .distinctUntilChanged()
            .collect(HapticOnSwipeCollector(feedback))
    }
    // Reads the live entry so the action says what it will do right now.
    val pinLabel = stringResource(
        if (entry.pinned) {
            R.string.lookup_recent_unpin
        } else {
            R.string.lookup_recent_pin
        },
    )
    val removeLabel = stringResource(R.string.lookup_recent_remove)
    CompositionLocalProvider(LocalViewConfiguration provides swipeViewConfiguration) {
        SwipeToDismissBox(
            state = state,
            backgroundContent = {
                Box(Modifier.fillMaxSize())
            },
            modifier = modifier
                .onSizeChanged { width = it.width }
                .semantics {
                    customActions =
                        listOf(
                            CustomAccessibilityAction(pinLabel) {
                                // Accessibility actions act at once, with no threshold, and report
                                // the action as handled.
                                currentOnPin()
                                true
                            },
                            CustomAccessibilityAction(removeLabel) {
                                currentOnRemove()
                                true
                            },
                        )
                },
        ) {
            // The row's own content keeps the platform's touch slop.
            CompositionLocalProvider(LocalViewConfiguration provides viewConfiguration) {
                content()
            }
        }
    }
}

/** Whether a swipe of [offsetPx] has travelled [SWIPE_THRESHOLD] of a row [widthPx] wide. */
fun swipedFarEnough(offsetPx: Float, widthPx: Int): Boolean =
    widthPx > 0 && abs(offsetPx) >= widthPx * SWIPE_THRESHOLD

/**
 * A recent entry as one row: its thumbnail if it has one, the passage with the
 * looked-up word highlighted, and the collection and time it was looked up. The
 * whole row opens the entry.
 */
@Composable
internal fun RecentPassage(
    entry: LookupHistoryEntry,
    collection: String?,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp)
            .padding(end = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        entry.image?.let { Thumbnail(it, Modifier.padding(end = 12.dp)) }
        Column(Modifier.weight(1f)) {
            val highlight = MaterialTheme.colorScheme.tertiaryContainer
            val body = MaterialTheme.typography.bodyLarge.copy(
                localeList = Japanese,
            )
            // With the word's bounds known, centre the excerpt on it; otherwise show
            // the passage from its top.
            val start = entry.start
            // Without an explicit end, the looked-up word's end bounds the highlight.
            val end = entry.end ?: entry.wordEnd
            if (start != null && end != null) {
                BoxWithConstraints {
                    // Measure how much lead before the word still fits, then cut the
                    // excerpt to it.
                    val measurer = rememberTextMeasurer()
                    val width = constraints.maxWidth
                    // Keyed on width and style too, because the lead that fits changes whenever
                    // the row is remeasured or restyled.
                    val lead = remember(entry.key, width, body, start, end) {
                        leadWithinLine(
                            measurer,
                            body,
                            width,
                            entry.passage,
                            start,
                            end,
                            RECENT_EXCERPT_RADIUS,
                        )
                    }
                    // The excerpt comes back as its text and the word's start and end offsets
                    // within that text, not within the passage.
                    val (raw, highlightStart, highlightEnd) = remember(
                        entry.key,
                        width,
                        lead,
                        start,
                        end,
                    ) {
                        excerpt(
                            entry.passage,
                            start,
                            end,
                            RECENT_EXCERPT_RADIUS,
                            lead,
                        )
                    }
                    // Swapping each newline for one space keeps the length, so the highlight
                    // offsets from the excerpt still point at the word.
                    val passage = raw.replace('\n', ' ')
                    Text(
                        buildAnnotatedString {
                            append(passage.substring(0, highlightStart))
                            withStyle(
                                SpanStyle(background = highlight),
                            ) {
                                append(passage.substring(highlightStart, highlightEnd))
                            }
                            append(passage.substring(highlightEnd))
                        },
                        style = body,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                Text(
                    entry.passage.replace('\n', ' '),
                    style = body,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The collection and when it was looked up, after a pin icon for pinned
            // entries.
            Row(
                modifier = Modifier.padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (entry.pinned) {
                    Icon(
                        painterResource(R.drawable.ic_pin),
                        contentDescription = stringResource(R.string.lookup_recent_pinned),
                        modifier = Modifier
                            .padding(end = 4.dp)
                            .size(12.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                val context = LocalContext.current
                Text(
                    listOfNotNull(collection, lookedUpWhen(context, entry.at))
                        .joinToString(stringResource(R.string.separator_dot)),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * A saved passage's image as a small thumbnail, decoded off the main thread and
 * cropped to fill its frame.
 */
@Composable
private fun Thumbnail(name: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val app = context.app
    // Null until decoding finishes, so the frame shows only its background first; a new name
    // restarts the decode.
    val image = produceState<ImageBitmap?>(null, name) {
        value = withContext(Dispatchers.IO) { decodeThumbnail(File(app.filesDir, name)) }
    }.value
    Box(
        modifier
            .size(width = 48.dp, height = 64.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart,
    ) {
        image?.let {
            Image(
                it,
                null,
                Modifier.size(width = 48.dp, height = 64.dp),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Whether, with a lead of [leadBudget] before the word, the excerpt's word ends on
 * its first line in [width] at [style]. The excerpt is built the same way as the one
 * that gets drawn, so the measured text is exactly what is shown.
 */
private fun leadWithinLineFits(
    passage: String,
    start: Int,
    end: Int,
    measurer: TextMeasurer,
    style: TextStyle,
    width: Int,
    leadBudget: Int,
): Boolean {
    val excerpt = excerpt(passage, start, end, RECENT_EXCERPT_RADIUS, leadBudget)
    val text = excerpt.first.replace('\n', ' ')
    val lines = measurer.measure(
        text = text,
        style = style,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        constraints = Constraints(maxWidth = width),
    )
    // The highlight's end is exclusive; its last character must be on the first line.
    return lines.getLineForOffset(excerpt.third - 1) == 0
}

/**
 * The longest lead before the word, capped at [radius] and at the word's start,
 * that still keeps the word on the excerpt's first line; found by binary search.
 * Zero when even no lead fits.
 */
private fun leadWithinLine(
    measurer: TextMeasurer,
    style: TextStyle,
    width: Int,
    passage: String,
    start: Int,
    end: Int,
    radius: Int,
): Int {
    // The search assumes a longer lead only pushes the word further along, so if even no lead
    // keeps it on the first line, no larger lead will.
    if (!leadWithinLineFits(passage, start, end, measurer, style, width, 0)) {
        return 0
    }
    // The lead can't take more characters than stand before the word: with start 5 and a radius of
    // 18, at most 5 are tried.
    val limit = minOf(radius, start)
    var low = 0
    var high = limit
    while (low < high) {
        // Rounding the midpoint up makes "low = mid" always advance, so the loop ends; with low 3
        // and high 4, mid is 4 rather than 3, which would repeat forever.
        val mid = (low + high + 1) / 2
        if (leadWithinLineFits(passage, start, end, measurer, style, width, mid)) {
            low = mid
        } else {
            high = mid - 1
        }
    }
    return low
}

/**
 * Decodes [file] downsampled by powers of two while its shorter side stays at least
 * [THUMBNAIL_MIN_SIDE]; null when there is no readable image.
 */
internal fun decodeThumbnail(file: File?): ImageBitmap? {
    if (file == null || !file.isFile) return null
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds only the size is read into bounds; no pixels are allocated.
    BitmapFactory.decodeFile(file.path, bounds)
    // An unreadable or non-image file leaves the sizes non-positive.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    // Doubling stops before the shorter side would drop below 256: a 3000 by 4000 image gets a
    // sample of 8, so the shorter side is 375, since 16 would give 187.
    while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= THUMBNAIL_MIN_SIDE) {
        sample *= 2
    }
    return BitmapFactory.decodeFile(
        file.path,
        BitmapFactory.Options().apply { inSampleSize = sample },
    )?.asImageBitmap()
}

@Composable
fun ClearLookupHistoryDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.lookup_clear_title)) },
        text = { Text(stringResource(R.string.lookup_clear_message)) },
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm()
                    onDismiss()
                },
            ) {
                Text(stringResource(R.string.lookup_clear_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.lookup_cancel))
            }
        },
    )
}
