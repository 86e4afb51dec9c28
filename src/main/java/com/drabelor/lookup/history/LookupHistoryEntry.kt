package com.drabelor.lookup.history

/**
 * One past lookup: the selected text, the sentence or image it was looked up in, and the page
 * itself when one was read ([page] is null otherwise).
 *
 * [start] and [end] are the selected word's offsets inside [passage]; both may be null.
 * [image] points at the stored screenshot when the source was a screen image. [collectionId]
 * is the folder picked for this lookup; null = no folder.
 */
data class LookupHistoryEntry(
    val passage: String,
    val start: Int?,
    val end: Int?,
    val image: String?,
    val page: HistoryPage?,
    val collectionId: String?,
    val at: Long,
    /**
     * Offset of the word end for a phrase target, so a reopened entry re-selects the whole
     * phrase. Null when the target is a single word.
     */
    val wordEnd: Int? = null,
    /**
     * When the entry was pinned. Null = unpinned.
     */
    val pinnedAt: Long? = null,
) {
    /** True for a pinned entry. */
    val pinned: Boolean get() = pinnedAt != null

    /**
     * Identifies the entry: the screenshot while the page has bubbles, the trimmed selected
     * text otherwise.
     */
    internal val key: String get() = keyOf(passage, image, page)

    companion object {
        // Keyed by the screenshot only when the page has bubbles and an image exists, so repeated
        // lookups on that screenshot collapse into one entry whatever text was selected. Otherwise
        // the trimmed passage decides, so " word" and "word" share a key. The prefixes keep an
        // image name from matching an identical passage.
        internal fun keyOf(passage: String, image: String?, page: HistoryPage?): String =
            if (page != null && page.bubbles.isNotEmpty() && image != null) "page:$image"
            else "text:${passage.trim()}"
    }
}
