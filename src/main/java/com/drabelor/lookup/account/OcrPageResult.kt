package com.drabelor.lookup.account

/** One OCR call's outcome. */
data class OcrPageResult(
    val bubbles: List<OcrBubble>,
    val charged: Int,
    val credits: AccountCredits,
    /** Null when the caller does not say. */
    val kind: PageKind? = null,
)
