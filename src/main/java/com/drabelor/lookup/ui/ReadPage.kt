package com.drabelor.lookup.ui

import com.drabelor.lookup.account.OcrBubble
import com.drabelor.lookup.account.PageKind
import com.drabelor.lookup.translation.PageLines

// A page read into bubbles. A bubble whose translation is blank counts as having none.
data class ReadPage(
    val answer: List<OcrBubble>,
    val target: String,
    val kind: PageKind? = null,
) {

    val bubbles: List<String> get() = answer.map { it.text }

    // A photo's bubbles have no reading order of their own.
    val ordered: Boolean get() = kind != PageKind.PHOTO

    /**
     * Throws IndexOutOfBoundsException for a position outside answer; the request carries only the
     * bubble's text.
     */
    fun request(position: Int) = LookupRequest(answer[position].text, null)

    fun translation(position: Int): PageTranslation? {
        // A whitespace-only translation also returns null, never a PageTranslation with empty
        // text.
        val bubble = answer[position].takeIf { it.translation.isNotBlank() } ?: return null
        return PageTranslation(bubble.text, bubble.translation, target)
    }

    // The bubbles before this one, and every bubble on the page.
    fun lines(position: Int) = PageLines(
        bubbles.take(position),
        bubbles,
    )

}
