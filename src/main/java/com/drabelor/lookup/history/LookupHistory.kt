package com.drabelor.lookup.history

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Ceiling on how many past lookups are kept. */
const val LOOKUP_HISTORY_LIMIT = 100

/**
 * History of lookups, loaded from and written back to [file]. Every public
 * operation is synchronized.
 *
 * Ordering invariants: pinned bubbles come first (newest pin first), then
 * unpinned bubbles newest first. [record] re-records latest-wins instead of
 * appending a duplicate; a re-record preserves the bubble's existing pin.
 * Unpinned presence is capped at [limit]; pinned bubbles are exempt and never
 * evicted.
 *
 * After a mutation the next state is handed to [save] for writing BEFORE
 * [onImagesDropped] is notified (when a mutation drops images).
 */
class LookupHistory(
    private val file: LookupHistoryFile,
    private val clock: () -> Long = System::currentTimeMillis,
    private val save: (() -> Unit) -> Unit = { it() },
    private val onImagesDropped: (Set<String>) -> Unit = {},
    private val limit: Int = LOOKUP_HISTORY_LIMIT,
) {
    private val state = MutableStateFlow<List<LookupHistoryEntry>>(emptyList())
    val entries: StateFlow<List<LookupHistoryEntry>> = state.asStateFlow()

    private var loaded = false
    private val writeLock = Any()

    /**
     * Load the persisted history once. No-op once loaded; an unreadable file
     * yields an empty history.
     */
    @Synchronized
    fun load() {
        if (loaded) return
        loaded = true
        // The flag is set before the read, so a read or parse that throws is never retried and
        // leaves an empty history for the rest of this instance's life.
        val read = runCatching { file.read()?.let(LookupHistory::parse) }.getOrNull()
        // arrange, not raw: an unsorted or over-limit list must not leak into
        // the UI or the retention rule.
        state.value = arrange(read ?: emptyList())
    }

    /** Images the history still references — loads from disk first. */
    @Synchronized
    fun images(): Set<String> {
        load()
        return state.value.mapNotNull { it.image }.toSet()
    }

    @Synchronized
    fun record(
        passage: String,
        start: Int?,
        end: Int?,
        image: String?,
        page: HistoryPage?,
        collectionId: String?,
        wordEnd: Int? = null,
    ) {
        if (passage.isBlank()) return
        load()
        // wordEnd only applies to a start without an end, and must lie after
        // start within the passage.
        val wordEnd = wordEnd?.takeIf {
            // start + 1 <= it means wordEnd must be past start. For a 10-character passage with
            // start 3, only 4..10 is kept.
            start != null && end == null && it <= passage.length && start + 1 <= it
        }
        // A re-record of the same bubble keeps its pin. A page without bubbles
        // is stored as no page.
        val pinnedAt = state.value.firstOrNull {
            it.key == LookupHistoryEntry.keyOf(passage, image, page)
        }?.pinnedAt
        val entry = LookupHistoryEntry(
            passage = passage,
            start = start,
            end = end,
            image = image,
            page = page?.takeIf { it.bubbles.isNotEmpty() },
            collectionId = collectionId,
            at = clock(),
            wordEnd = wordEnd,
            pinnedAt = pinnedAt,
        )
        val prior = state.value
        // A re-record replaces the old bubble with a fresh one. arrange may then evict the oldest
        // unpinned bubble if this pushes the count past limit.
        update(prior, arrange(listOf(entry) + prior.filterNot { it.key == entry.key }))
    }

    /**
     * Pin or unpin a bubble. Pinning stamps [LookupHistoryEntry.pinnedAt] with
     * the current time, unpinning clears it; no-op if already in that state.
     */
    @Synchronized
    fun setPinned(key: String, pinned: Boolean) {
        load()
        val prior = state.value
        // Returns when no bubble has the key or it is already in the wanted state, so re-pinning
        // never moves a pin's timestamp.
        if (prior.none { it.key == key && it.pinned != pinned }) return
        update(prior, arrange(prior.map {
            if (it.key == key) it.copy(pinnedAt = if (pinned) clock() else null) else it
        }))
    }

    /**
     * Remove the bubble with [key] without notifying [onImagesDropped].
     * Returns what was removed, or null if no bubble has that key.
     */
    @Synchronized
    fun remove(key: String): LookupHistoryEntry? {
        load()
        val prior = state.value
        val target = prior.firstOrNull { it.key == key } ?: return null
        // The result is not re-sorted, because removing one bubble keeps the order.
        update(prior, prior - target, dropImages = false)
        return target
    }

    /** Put [entry] back, unless a bubble with the same key is already present. */
    @Synchronized
    fun restore(entry: LookupHistoryEntry) {
        load()
        val prior = state.value
        if (prior.any { it.key == entry.key }) return
        // The restored bubble is sorted by its own timestamps. If unpinned and older than the
        // limit allows, it is evicted again at once.
        update(prior, arrange(prior + entry))
    }

    /** Clears every unpinned bubble in RAM and notifies after the save. Pinned bubbles survive. */
    @Synchronized
    fun clear() {
        load()
        val prior = state.value
        // Filtering keeps the existing order, so no re-sort is needed.
        update(prior, prior.filter { it.pinned })
    }

    private fun arrange(entries: List<LookupHistoryEntry>): List<LookupHistoryEntry> {
        val (pinned, unpinned) = entries.partition { it.pinned }
        // take applies only to unpinned bubbles. With limit 100, 3 pinned and 120 unpinned bubbles
        // yield 103.
        return pinned.sortedByDescending { it.pinnedAt } +
            unpinned.sortedByDescending { it.at }.take(limit)
    }

    // Saves first, then reports images no surviving entry references.
    private fun update(
        before: List<LookupHistoryEntry>,
        next: List<LookupHistoryEntry>,
        dropImages: Boolean = true,
    ) {
        // The state is set before persist, because the deferred write reads state.value rather
        // than next.
        state.value = next
        // This is a set difference: an image still used by any surviving bubble is not reported.
        // Before {a, b} and next {b} report only {a}.
        val dropped = before.mapNotNull { it.image }.toSet() -
            next.mapNotNull { it.image }.toSet()
        persist()
        if (dropImages && dropped.isNotEmpty()) onImagesDropped(dropped)
    }

    /** Hands the write of the current state to [save]; write failures are ignored. */
    private fun persist() {
        save {
            synchronized(writeLock) {
                // The snapshot is taken inside the lock when save runs. Each write therefore
                // stores the latest state, and concurrent writes cannot interleave.
                val snapshot = state.value
                // An empty history is written as null rather than an empty document.
                runCatching { file.write(if (snapshot.isEmpty()) null else format(snapshot)) }
            }
        }
    }

    companion object {
        private const val VERSION = 2

        internal fun format(entries: List<LookupHistoryEntry>): String = JSONObject()
            .put("version", VERSION)
            .put("entries", JSONArray().apply {
                for (entry in entries) put(JSONObject().apply {
                    put("passage", entry.passage)
                    entry.start?.let { put("start", it) }
                    entry.end?.let { put("end", it) }
                    entry.wordEnd?.let { put("wordEnd", it) }
                    entry.image?.let { put("image", it) }
                    entry.collectionId?.let { put("collectionId", it) }
                    put("at", entry.at)
                    entry.pinnedAt?.let { put("pinnedAt", it) }
                    entry.page?.let { shown -> put("page", JSONObject().apply {
                        put("target", shown.target)
                        shown.kind?.let { put("kind", it) }
                        put("bubbles", JSONArray().apply {
                            for (bubble in shown.bubbles) put(JSONObject()
                                .put("text", bubble.text)
                                .put("translation", bubble.translation))
                        })
                    }) }
                })
            })
            .toString()

        /**
         * Empty for a version this build did not write or a missing entries
         * array; entries without a passage are skipped.
         */
        internal fun parse(json: String): List<LookupHistoryEntry> {
            val root = JSONObject(json)
            // optInt gives 0 when version is missing, so an unversioned file also reads as empty.
            if (root.optInt("version") != VERSION) return emptyList()
            val array = root.optJSONArray("entries") ?: return emptyList()
            val result = mutableListOf<LookupHistoryEntry>()
            for (index in 0 until array.length()) {
                val entry = array.optJSONObject(index)?.let { item ->
                    val passage = item.optString("passage")
                    if (passage.isBlank()) null else {
                        val start =
                            item.optInt("start", -1).takeIf { it in passage.indices }
                        val end = item.optInt("end", -1)
                            .takeIf { start != null && it <= passage.length && start + 1 <= it }
                        LookupHistoryEntry(
                            passage = passage,
                            start = start,
                            end = end,
                            image = item.optString("image").ifEmpty { null },
                            page = item.optJSONObject("page")?.let(::parsePage),
                            collectionId =
                                item.optString("collectionId").ifEmpty { null },
                            at = item.optLong("at"),
                            wordEnd = item.optInt("wordEnd", -1)
                                .takeIf {
                                    // Any stored end key suppresses wordEnd, even one rejected
                                    // above as invalid.
                                    start != null && !item.has("end") &&
                                        it <= passage.length && start + 1 <= it
                                },
                            pinnedAt = item.optLong("pinnedAt", 0L).takeIf { it > 0L },
                        )
                    }
                }
                if (entry != null) result.add(entry)
            }
            return result
        }

        private fun parsePage(json: JSONObject): HistoryPage? {
            val array = json.optJSONArray("bubbles") ?: return null
            val bubbles = buildList<HistoryBubble> {
                for (index in 0 until array.length()) {
                    // Non-object items in the bubbles array are skipped rather than failing the
                    // page.
                    val bubble = array.optJSONObject(index) ?: continue
                    add(
                        HistoryBubble(
                            text = bubble.optString("text"),
                            translation = bubble.optString("translation"),
                        ),
                    )
                }
            }
            // A page without a target or without bubbles is dropped.
            val target = json.optString("target").ifEmpty { return null }
            return HistoryPage(
                bubbles = bubbles,
                target = target,
                kind = json.optString("kind").ifEmpty { null },
            ).takeIf { bubbles.isNotEmpty() }
        }
    }
}
