package com.drabelor.lookup.translation

/**
 * The passages looked up in each collection while the app runs, oldest first. The latest ones
 * other than the passage at hand go with a translation or explanation as its context.
 */
class PassageHistory {
    /** One recorded passage; withdrawn by identity, so two records of one text stay apart. */
    class Record internal constructor(val collectionId: String, val text: String)

    private val records = ArrayDeque<Record>()

    @Synchronized
    fun record(collectionId: String, text: String): Record {
        val record = Record(collectionId, text)
        records.addLast(record)
        // Only the latest passages are kept; older ones would never be sent.
        while (records.size > KEPT) records.removeFirst()
        return record
    }

    /** Drops a record, as when its passage was edited into another. */
    @Synchronized
    fun withdraw(record: Record) {
        records.remove(record)
    }

    /**
     * Up to [CONTEXT_SIZE] passages, oldest first. On a page, its lines before this one (for the
     * first line, the other lines of the page); else the collection's latest passages other than
     * [text]; none without a collection.
     */
    @Synchronized
    fun contextFor(collectionId: String?, text: String, pageLines: PageLines?): List<String> {
        if (pageLines != null) {
            return pageLines.before.ifEmpty { pageLines.all.filter { it != text } }.takeLast(CONTEXT_SIZE)
        }
        if (collectionId == null) return emptyList()
        return records.filter { it.collectionId == collectionId && it.text != text }
            .map { it.text }.distinct().takeLast(CONTEXT_SIZE)
    }

    private companion object {
        const val KEPT = 50
        const val CONTEXT_SIZE = 5
    }
}
