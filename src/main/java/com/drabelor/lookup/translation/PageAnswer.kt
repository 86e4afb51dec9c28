package com.drabelor.lookup.translation

import com.drabelor.lookup.account.OcrBubble
import com.drabelor.lookup.account.PageKind

/** A page read by Notebook AI: its bubbles with their translations into [target]. */
data class PageAnswer(
    val bubbles: List<OcrBubble>,
    val target: TranslationLanguage,
    val kind: PageKind? = null,
)
