/*
 * Holds one recognized bubble from an OCR page result, with its translation.
 */
package com.drabelor.lookup.account

data class OcrBubble(
    val text: String,
    val translation: String,
)
