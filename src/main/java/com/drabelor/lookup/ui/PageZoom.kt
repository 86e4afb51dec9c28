package com.drabelor.lookup.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Zoom and pan for a page image: pinch-to-zoom one to five times, with panning
 * kept inside the zoomed image.
 */
class PageZoom(
    private val imageWidth: Int,
    private val imageHeight: Int,
) {
    /**
     * Kept between 1 and 5 by transform; 1 shows the whole fitted image.
     */
    var scale by mutableFloatStateOf(1f)
    /**
     * Pan from the centred position, in container pixels; kept inside bounds by clamp.
     */
    var offset by mutableStateOf(Offset.Zero)

    /** The container size. */
    var box by mutableStateOf(Size.Zero)

    /** The image's extent at 1x Fit: width-limited for tall pages, else height-limited. */
    val fitted: Size
        get() {
            val aspect = imageWidth.toFloat() / imageHeight
            // A 1000x2000 image in a 400x600 box: aspect 0.5, 400 / 0.5 = 800 > 600, so
            // height-limited at 300x600.
            return if (box.width / aspect <= box.height) Size(box.width, box.width / aspect)
            else Size(box.height * aspect, box.height)
        }

    /** Keep offset inside this scale's bounds so content never leaves a gap. */
    fun clamp(value: Offset, zoom: Float): Offset {
        // Half the overflow on each side, since offset is measured from centre: a fitted width of
        // 300 at 2x is 600 in a 400 box, so maxX is 100. When the image fits, the limit is 0 and
        // it stays centred.
        val maxX = maxOf(0f, (fitted.width * zoom - box.width) / 2f)
        val maxY = maxOf(0f, (fitted.height * zoom - box.height) / 2f)
        return Offset(value.x.coerceIn(-maxX, maxX), value.y.coerceIn(-maxY, maxY))
    }

    /** Apply one pinch/pan step: scale, re-anchor the point under the fingers, pan, clamp. */
    fun transform(centroid: Offset, pan: Offset, change: Float) {
        val newScale = (scale * change).coerceIn(1f, 5f)
        val fromCenter = centroid - Offset(box.width / 2f, box.height / 2f)
        // Clamp against the new scale, since the bounds grow with zoom.
        offset = clamp(pinchOffset(offset, scale, newScale, fromCenter) + pan, newScale)
        // Set only after the offset, so pinchOffset saw the old scale.
        scale = newScale
    }
}
