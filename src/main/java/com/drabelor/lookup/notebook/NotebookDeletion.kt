/*
 * Records the rows one delete tombstoned, all sharing deletedAt, which restoreDeletion matches to
 * undo it, plus the screenshots it released.
 */
package com.drabelor.lookup.notebook

data class NotebookDeletion(
    val deletedAt: String,
    val collectionIds: List<String> = emptyList(),
    val entryIds: List<String> = emptyList(),
    val termIds: List<String> = emptyList(),
    val detailIds: List<String> = emptyList(),
    val screenshots: Set<String> = emptySet(),
) {
    val words: Int get() = entryIds.size
    /**
     * Screenshots are ignored, so a deletion holding only screenshots counts as empty.
     */
    val isEmpty: Boolean
        get() = collectionIds.isEmpty() && entryIds.isEmpty() &&
            termIds.isEmpty() && detailIds.isEmpty()
}
