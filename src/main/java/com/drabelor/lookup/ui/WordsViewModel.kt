package com.drabelor.lookup.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle

import com.drabelor.lookup.notebook.AddedFilter
import com.drabelor.lookup.notebook.DetailFilter
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.WordsFilters

/** The Words window's UI state, surviving recreation through the handle. */
class WordsViewModel(application: Application, private val state: SavedStateHandle) :
    AndroidViewModel(application) {
    var search by mutableStateOf(state.get<String>(SEARCH) ?: "")
        private set

    /** The collection currently being viewed, if any. */
    var collectionId by mutableStateOf(state.get<String>(COLLECTION))
        private set

    var filters by
        mutableStateOf(
            WordsFilters(
                added = state.get<String>(ADDED)?.let { name -> AddedFilter.entries.find { it.name == name } } ?: AddedFilter.Any,
                source = state.get<String>(SOURCE),
                details = state.get<String>(DETAILS)?.let { name -> DetailFilter.entries.find { it.name == name } } ?: DetailFilter.Any,
            )
        )
        private set

    var optionsShown by mutableStateOf(state.get<Boolean>(OPTIONS_SHOWN) ?: false)
        private set

    /** Selected word ids. */
    var selection by mutableStateOf(state.get<ArrayList<String>>(SELECTION)?.toSet() ?: emptySet())
        private set

    /** Ids currently shown; used by selectAll and to prune the selection. */
    private var shown: List<String> = emptyList()

    fun updateOptionsShown(shown: Boolean) {
        optionsShown = shown
        state[OPTIONS_SHOWN] = shown
    }

    fun updateSearch(value: String) {
        search = value
        state[SEARCH] = value
    }

    fun updateCollection(id: String?) {
        collectionId = id
        state[COLLECTION] = id
    }

    fun updateFilters(value: WordsFilters) {
        filters = value
        state[ADDED] = value.added.name
        state[SOURCE] = value.source
        state[DETAILS] = value.details.name
    }

    fun clearFilters() = updateFilters(WordsFilters())

    /**
     * Search and filters are reset so the new collection opens unfiltered.
     */
    fun showCollection(id: String?) {
        updateSearch("")
        clearFilters()
        updateCollection(id)
    }

    private fun updateSelection(ids: Set<String>) {
        selection = ids
        // Stored as an ArrayList, a type the handle can save; it is turned back into a set when
        // the model is recreated.
        state[SELECTION] = ArrayList(ids)
    }

    fun toggleSelected(id: String) =
        updateSelection(if (id in selection) selection - id else selection + id)

    /** A long press on a word adds it to the selection (or takes it out), which the selection bar then moves or deletes. */
    fun toggleEntrySelected(entry: Entry) = toggleSelected(entry.id)

    /**
     * Before the first updateShown call, shown is empty, so this clears the selection.
     */
    fun selectAll() = updateSelection(shown.toSet())

    fun clearSelection() = updateSelection(emptySet())

    /** Records the shown ids and drops selected ids that are no longer shown. */
    fun updateShown(ids: List<String>) {
        shown = ids
        // The handle is written only when some selected id is no longer shown; e.g. selection {a,
        // b} with ids [a, c] becomes {a}.
        if (selection.isNotEmpty() && selection.any { it !in ids }) {
            updateSelection(selection intersect ids.toSet())
        }
    }

    private companion object {
        const val SEARCH = "search"
        const val ADDED = "added"
        const val SOURCE = "source"
        const val DETAILS = "details"
        const val COLLECTION = "collection"
        const val OPTIONS_SHOWN = "optionsShown"
        const val SELECTION = "selection"
    }
}
