package com.drabelor.lookup

import android.content.Context
import kotlin.math.abs

const val CLEAR_WORD_HINT_TIMES = 3

val JAPANESE_TEXT_SCALES = listOf(0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f)
val POPUP_SEE_THROUGH_LEVELS = 0..4
private val UNBLURRED_POPUP_OPACITIES = listOf(1.0f, 0.95f, 0.9f, 0.8f, 0.7f)
private val BLURRED_POPUP_OPACITIES = listOf(1.0f, 0.8f, 0.6f, 0.4f, 0.2f)
private val PURE_BLACK_UNBLURRED_POPUP_OPACITIES = listOf(1.0f, 0.8f, 0.7f, 0.6f, 0.5f)
private val PURE_BLACK_BLURRED_POPUP_OPACITIES = listOf(1.0f, 0.7f, 0.5f, 0.3f, 0.1f)

/** See-through level used until the user picks one. */
internal const val DEFAULT_POPUP_SEE_THROUGH = 1

fun popupOpacity(level: Int, blurred: Boolean, pureBlack: Boolean = false): Float {
    val opacities = when {
        // Pure black takes precedence, so level 2 blurred on pure black gives 0.5 rather than 0.6.
        pureBlack && blurred -> PURE_BLACK_BLURRED_POPUP_OPACITIES
        pureBlack -> PURE_BLACK_UNBLURRED_POPUP_OPACITIES
        blurred -> BLURRED_POPUP_OPACITIES
        else -> UNBLURRED_POPUP_OPACITIES
    }
    // Out-of-range levels are clamped, so 7 reads as level 4 and -1 as level 0.
    val clamped = level.coerceIn(POPUP_SEE_THROUGH_LEVELS)
    return opacities[clamped]
}

/** The see-through level whose opacity is closest to [opacity]. */
fun popupSeeThroughFor(opacity: Float, blurred: Boolean): Int =
    POPUP_SEE_THROUGH_LEVELS.minBy { abs(popupOpacity(it, blurred) - opacity) }

/**
 * Ties go to the earlier option, and an empty list throws NoSuchElementException.
 */
fun Float.nearestOf(options: List<Float>): Float =
    options.minBy { kotlin.math.abs(it - this) }

/** Whether the app has been updated since it was installed; false when that can't be read. */
internal fun wasUpdated(context: Context): Boolean = runCatching {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    // Equal install and update times mean no update has been installed.
    info.lastUpdateTime != info.firstInstallTime
}.getOrDefault(false)

/** How long the last notebook used for a lookup is remembered: three hours. */
const val NOTEBOOK_LOOKUP_COLLECTION_KEPT_FOR_MS = 3L * 60 * 60 * 1000

/**
 * The last notebook used for a lookup, while it was used less than
 * [NOTEBOOK_LOOKUP_COLLECTION_KEPT_FOR_MS] ago; otherwise null.
 */
fun keptNotebookLookupCollectionId(
    id: String?,
    usedAt: Long,
    now: Long,
): String? {
    if (id == null) return null
    return id.takeIf {
        // A usedAt later than now, such as after a clock change, is not kept.
        now >= usedAt &&
            now - usedAt < NOTEBOOK_LOOKUP_COLLECTION_KEPT_FOR_MS
    }
}
