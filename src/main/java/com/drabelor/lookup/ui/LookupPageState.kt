package com.drabelor.lookup.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.history.LookupHistoryEntry

/**
 * The lookup page's state: the shown [request], the selected collection, the usage counting, where the lookup came from, and the
 * screenshot behind it.
 */
class LookupPageState(
    private val app: NotebookApplication,
    request: LookupRequest?,
    collectionId: String,
    counted: Boolean,
    image: String? = null,
    via: String? = null,
) {
    /** The lookup shown on the page. */
    var request by mutableStateOf(request)
        private set

    /** The selected collection. */
    var collectionId by mutableStateOf(collectionId)
        private set

    /** Whether the lookup box should take focus; set by [clear] when typing. */
    var focusPending by mutableStateOf(false)
        internal set

    /** Usage counting for this page's lookups. */
    internal val counting = LookupCounting(app).also { if (counted) it.counted = request }

    /** The source of the current lookup ([LookupCounting.SOURCE_READER]/[LookupCounting.SOURCE_TYPED]/
     *  [LookupCounting.SOURCE_CLIPBOARD]); null when opened from a passage or a history entry. */
    var via by mutableStateOf(via)
        private set

    /** The screenshot behind the shown lookup, held while it is shown. */
    var image by mutableStateOf(image?.takeIf { app.screenshots.exists(it) }?.also(app.screenshots::hold))
        private set

    /** Holds [next], shows it and releases the previous screenshot. */
    fun changeImage(next: String?) {
        val previous = image
        // The same screenshot is neither held again nor released while shown.
        if (next == previous) return
        // The next screenshot is held before the previous one is released.
        next?.let(app.screenshots::hold)
        image = next
        previous?.let(app::releaseScreenshot)
    }

    /** Shows [next] without counting it. */
    fun show(next: LookupRequest) {
        request = next
    }

    /** Starts a lookup of [next] from [source]; the first one picks the stored collection, later ones drop the previous
     *  screenshot. */
    fun lookUp(next: LookupRequest, source: String) {
        // Only a lookup from an empty page takes the stored collection; later lookups keep the
        // current one.
        if (request == null) {
            collectionId = app.settings.notebookLookupCollectionId()
        } else {
            // The previous screenshot no longer matches the new lookup.
            changeImage(null)
        }
        counting.started(next, source)
        via = source
        request = next
    }

    /** Selects [id] and stores it in the settings. */
    fun pickCollection(id: String) {
        collectionId = id
        app.settings.setNotebookLookupCollectionId(id)
    }

    /** Opens [passage] in [collectionId] with its screenshot [image], without counting a lookup. */
    fun openPassage(passage: String, collectionId: String, image: String?) {
        request = LookupRequest(passage, null)
        via = null
        changeImage(image)
        pickCollection(collectionId)
    }

    /** Reopens a history entry with its screenshot, if it still exists, and its collection if [collectionExists]. */
    fun reopen(entry: LookupHistoryEntry, collectionExists: Boolean) {
        request = LookupRequest(entry.passage, entry.start, entry.end)
        via = null
        // A deleted history screenshot shows none rather than holding a missing name.
        changeImage(entry.image?.takeIf { app.screenshots.exists(it) })
        // pickCollection also stores the entry's collection in the settings.
        if (collectionExists) entry.collectionId?.let(::pickCollection)
    }

    /** Back to the starting state; [typing] focuses the lookup box so the next passage goes straight into it. */
    fun clear(typing: Boolean) {
        request = null
        changeImage(null)
        // The page goes back to the collection stored in the settings.
        collectionId = app.settings.notebookLookupCollectionId()
        if (typing) focusPending = true
    }

    /**
     * Saved order is passage, start, end, collection, counted flag, image, via; ("a b", 2, null)
     * saves start 2 and end -1. A list of six restores with via null.
     */
    companion object {
        /** An absent start or end is saved as -1. */
        fun saver(app: NotebookApplication): Saver<LookupPageState, Any> = listSaver(
            save = {
                listOf(
                    it.request?.passage,
                    it.request?.start ?: -1,
                    it.request?.end ?: -1,
                    it.collectionId,
                    it.request != null && it.request == it.counting.counted,
                    it.image,
                    it.via,
                )
            },
            restore = {
                val saved = it[0] as String?
                LookupPageState(
                    app,
                    saved?.let { passage ->
                        LookupRequest(passage, (it[1] as Int).takeIf { start -> start >= 0 }, (it[2] as Int).takeIf { end -> end >= 0 })
                    },
                    it[3] as String,
                    it[4] as Boolean,
                    it[5] as String?,
                    it.getOrNull(6) as String?,
                )
            },
        )
    }
}
