package com.drabelor.lookup.notebook

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/** Widest a stored screenshot gets, in pixels. */
const val SCREENSHOT_MAX_WIDTH = 1280
/** JPEG quality of stored screenshots. */
const val SCREENSHOT_JPEG_QUALITY = 85
/** Largest screenshot file still read. */
const val SCREENSHOT_MAX_BYTES = 20L * 1024 * 1024
/** Most pixels a picked image keeps after sampling. */
const val PICKED_IMAGE_MAX_PIXELS = 16L * 1000 * 1000
/** How long an unreferenced, unheld screenshot file is kept before sweeping. */
const val ORPHAN_SCREENSHOT_MILLIS = 24 * 60 * 60 * 1000L

/**
 * The largest power-of-two sample size that keeps a picked image at least
 * [SCREENSHOT_MAX_WIDTH] wide, raised further until it fits [PICKED_IMAGE_MAX_PIXELS].
 */
fun pickedImageSampleSize(width: Int, height: Int): Int {
    var inSample = 1
    // Halves while the result stays at least 1280 wide: 4000 wide gives 2, decoding to 2000.
    while (width / (inSample * 2) >= SCREENSHOT_MAX_WIDTH) inSample *= 2
    // Long math avoids Int overflow; 1000 by 40000 is 40M pixels, so a sample of 2 gives 10M.
    while (width / inSample.toLong() * (height / inSample) > PICKED_IMAGE_MAX_PIXELS) inSample *= 2
    return inSample
}

/** Scales down to [SCREENSHOT_MAX_WIDTH] wide and encodes as JPEG. */
fun encodeScreenshot(image: Bitmap): ByteArray {
    val scaled = if (image.width > SCREENSHOT_MAX_WIDTH) {
        val width = SCREENSHOT_MAX_WIDTH
        // Keeps the aspect ratio and at least 1 pixel of height: 2560 by 1440 becomes 1280 by 720.
        val height = maxOf(1, Math.round((image.height * width).toDouble() / image.width).toInt())
        Bitmap.createScaledBitmap(image, width, height, true)
    } else {
        image
    }
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, SCREENSHOT_JPEG_QUALITY, out)
    val bytes = out.toByteArray()
    // Only the scaled copy made here is recycled, never the caller's bitmap.
    if (scaled !== image) scaled.recycle()
    return bytes
}
