package com.drabelor.lookup.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.isUnspecified
import kotlin.math.floor

/**
 * [style], with letter spacing that spreads its letters evenly across [widthPx] when most of [text]
 * is full-width and the font size is specified; otherwise [style] unchanged.
 */
fun evenLines(style: TextStyle, text: String, widthPx: Int, density: Density): TextStyle {
    // An unspecified size has no pixel value to divide by, so such styles are returned as they
    // are, like mostly narrow text.
    if (style.fontSize.isUnspecified || !isMostlyFullWidth(text)) return style
    val emPx = with(density) { style.fontSize.toPx() }
    return style.copy(letterSpacing = fullWidthSpacing(widthPx.toFloat(), emPx).em)
}

/**
 * The letter spacing, in ems, that widens each [emPx]-wide letter to an equal share of [widthPx], for
 * as many whole letters as fit on a line. Zero when [emPx] is not positive or not even one letter fits.
 */
fun fullWidthSpacing(widthPx: Float, emPx: Float): Float {
    if (emPx <= 0f) return 0f
    // How many whole letters fit on a line.
    val columns = floor(widthPx / emPx)
    if (columns < 1f) return 0f
    // One pixel short of the full width, shared across the columns.
    val columnWidth = (widthPx - 1f) / columns
    // Needed when the width is an exact multiple: width 960 and em 48 give 20 columns of 47.95 px,
    // which would mean negative spacing.
    return (columnWidth - emPx).coerceAtLeast(0f) / emPx
}

/**
 * Whether more than half of the non-whitespace code points in [text] are Han, Hiragana, Katakana,
 * CJK symbols and punctuation, or full-width forms.
 */
fun isMostlyFullWidth(text: String): Boolean {
    var total = 0
    var fullWidth = 0
    text.codePoints().forEach { codePoint ->
        if (Character.isWhitespace(codePoint)) return@forEach
        total++
        val script = Character.UnicodeScript.of(codePoint)
        if (
            script == Character.UnicodeScript.HAN ||
            script == Character.UnicodeScript.HIRAGANA ||
            script == Character.UnicodeScript.KATAKANA ||
            codePoint in 0x3000..0x303F || codePoint in 0xFF01..0xFF60
        ) {
            fullWidth++
        }
    }
    // Empty or all-whitespace text is false, and exactly half full-width is also false, since a
    // strict majority is needed.
    return total > 0 && fullWidth * 2 > total
}
