@file:JvmName("ReadPageKt")

package com.drabelor.lookup.ui

import com.drabelor.lookup.account.OCR_MAX_IMAGE_BYTES
import com.drabelor.lookup.account.OCR_MAX_IMAGE_EDGE
import com.drabelor.lookup.account.PageKind
import com.drabelor.lookup.notebook.SOURCE_KINDS
import kotlin.math.sqrt

// From the collection's stored kind. A missing kind, an unknown one or "novel" falls back
// to manga.
fun pageKind(collectionKind: String?): String =
    collectionKind?.takeIf { it in SOURCE_KINDS && it != "novel" } ?: "manga"

// The source kind a page was meant to be read as. Null leaves it unset.
fun sourceKindOf(kind: PageKind?): String? = when (kind) {
    // PRINT yields "novel", a value that pageKind would turn back into "manga".
    PageKind.COMIC -> "manga"
    PageKind.SCREEN -> "game"
    PageKind.PRINT -> "novel"
    PageKind.PHOTO -> "other"
    null -> null
}

// Scales the long edge down to at most 2576px; never above 1.
internal fun readingScale(width: Int, height: Int): Double =
    minOf(1.0, OCR_MAX_IMAGE_EDGE / maxOf(width, height, 1).toDouble())

// A smaller scale, from the one whose output came to the given number of bytes.
internal fun smallerReadingScale(scale: Double, bytes: Int): Double =
    scale * sqrt(OCR_MAX_IMAGE_BYTES.toDouble() / bytes) * 0.9

// Power-of-two sampling: doubled while the long edge stays at or above 2576px at the next step,
// then until the sampled pixels fit within maxPixels.
internal fun readingSampleSize(width: Int, height: Int, maxPixels: Long): Int {
    var sample = 1

    // For 6000x4000, 6000/2 = 3000 keeps sample 2, and 6000/4 = 1500 stops it, so the long edge
    // stays above 2576 here.
    while (maxOf(width, height) / (sample * 2) >= OCR_MAX_IMAGE_EDGE) sample *= 2
    // This loop only ever raises the sample. Edges use integer division, so 8001/2 counts as 4000.
    while ((width / sample).toLong() * (height / sample) > maxPixels) sample *= 2
    return sample
}
