package com.drabelor.lookup.ui

/**
 * Credits spent this month, broken down by kind, with the total used and the balance left.
 */
data class CreditUsage(
    val translation: Int,
    val explanation: Int,
    val used: Int,
    val left: Int,
    /** Whether the per-kind breakdown is available. */
    val brokenDown: Boolean,

    /** Credits spent on OCR this month. */
    val ocr: Int = 0,
)
