/*
 * Builds the Words tab in Compose. Two settings flows and three notebook queries feed it, and the
 * main one recomputes a single arranged result whenever the collection, search text, search scope,
 * filters or sort change. That result drives the options chips, the selection bar and the lazy
 * list, and its shown ids are handed back to the view model. Deleting, moving and creating
 * collections run off the main thread. Their outcome reaches the user as a toast or as a
 * PendingDeletion passed to onDeleted. The functions at the end map the sort, scope, added and
 * details enums to the string resources that label them.
 */
package com.drabelor.lookup.ui

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.app
import com.drabelor.lookup.notebook.AddedFilter
import com.drabelor.lookup.notebook.DetailFilter
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.WordsSearchScope
import com.drabelor.lookup.notebook.WordsSort
import com.drabelor.lookup.notebook.arrangeWords
import com.drabelor.lookup.notebook.searchEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Words tab: the search field and its options (collection, source, added and details filters,
 * sort and search scope), the words found, and the selection's actions. [lockedCollectionId] keeps
 * the list to one collection, as the Collections tab shows it.
 */
@Composable
fun WordsScreen(
    viewModel: WordsViewModel,
    scrollToTop: ScrollToTopRequests?,
    onOpenEntry: (String?) -> Unit,
    onDeleted: (PendingDeletion) -> Unit,
    modifier: Modifier = Modifier,
    lockedCollectionId: String? = null,
) {
    val context = LocalContext.current
    val app = context.app
    val scope = rememberCoroutineScope()
    // Sort and search scope are read from app settings, so they outlive the screen and are shared
    // with anything else reading those flows; collection stops while the lifecycle is below
    // STARTED.
    val sort by app.settings.wordsSort.collectAsStateWithLifecycle()
    val searchScope by app.settings.wordsSearchScope.collectAsStateWithLifecycle()
    // Kept as a State rather than delegated, because the selection bar receives the State itself
    // while the other users read its value.
    val collections = rememberNotebookQuery(app.notebook, emptyList()) { listCollections() }
    val counts by rememberNotebookQuery(app.notebook, emptyMap()) { entryCounts() }
    // A locked collection overrides the view model's choice, so the Collections tab's list ignores
    // whatever collection the Words tab has picked.
    val collectionId = lockedCollectionId ?: viewModel.collectionId
    val search = viewModel.search
    val filters = viewModel.filters
    // Null until the first result, so a restored selection is not pruned against an empty list.
    val arranged by rememberNotebookQuery(app.notebook, null, collectionId, search, searchScope, filters, sort) {
        // The search runs first, over the collection's entries; arrangeWords then applies filters
        // and sort and yields both the shown entries and the sources offered by the source chip.
        arrangeWords(searchEntries(listEntries(collectionId), search, searchScope), filters, sort)
    }
    // Before the first result this is empty, so the list draws no rows and the empty-state message
    // stays hidden until arranged is no longer null.
    val shown = arranged?.shown.orEmpty()
    // Keyed on the result, so the view model hears the shown ids once per new result; the null
    // start is skipped.
    LaunchedEffect(arranged) { arranged?.let { words -> viewModel.updateShown(words.shown.map { it.id }) } }
    // remember(context) keeps one lambda across recompositions until the context changes.
    val onMessage: (String) -> Unit = remember(context) { { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
    // deleting and choosingCollection use plain remember and reset on a configuration change,
    // while creating is saveable so an open name dialog survives rotation.
    val deleting = remember { mutableStateOf(false) }
    val choosingCollection = remember { mutableStateOf(false) }
    val creating = rememberSaveable { mutableStateOf(false) }
    // The selection bar's delete only raises the flag; the words go here, offered for undo.
    LaunchedEffect(deleting.value) {
        // Setting the flag back to false restarts this effect, which then finds the flag false and
        // does nothing, so one raise gives exactly one deletion.
        if (deleting.value) {
            onDeleted(viewModel.deleteSelection())
            deleting.value = false
        }
    }

    Column(modifier.fillMaxSize()) {
        // When a collection is locked, the search row gets an empty collection id and the locked
        // flag instead of the view model's own choice.
        OutlinedTextField(
            value = search,
            onValueChange = viewModel::updateSearch,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = { Text(stringResource(R.string.words_search)) },
            leadingIcon = WordsSearchIcon.content,
            trailingIcon = {
                WordsSearchRow(
                    search, viewModel, collections.value, arranged, viewModel.optionsShown,
                    viewModel.collectionId.takeIf { lockedCollectionId == null }.orEmpty(),
                    lockedCollectionId != null, filters,
                )
            },
            singleLine = true,
        )
        if (viewModel.optionsShown) {
            // Labels are resolved here as plain strings and handed to the chips.
            val sortValue = stringResource(sort.sortName())
            val sortLabel = stringResource(R.string.words_sort)
            val scopeValue = stringResource(searchScope.searchScopeName())
            val scopeLabel = stringResource(R.string.words_search_scope)
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chip classes are called inside the slots: passed as function values, their
                // composable invoke is not what the runtime calls.
                if (lockedCollectionId == null) {
                    item { CollectionsFilterItem(collections.value, viewModel.collectionId, viewModel::updateCollection, counts)(this) }
                }
                // Sources come from the current result, so the chip offers only sources present
                // among the searched words, and none before the first result.
                item { with(SourceFilterItem(filters, arranged?.sources.orEmpty(), viewModel::updateFilters)) { Content() } }
                item { with(AddedFilterItem(filters, viewModel::updateFilters)) { Content() } }
                item { with(DetailFilterItem(filters, viewModel::updateFilters)) { Content() } }
                // The divider separates the filter chips from the sort and scope chips.
                item(content = WordsOptionsDivider.content)
                item { SortItem(sortValue, sort, app.settings::setWordsSort, sortLabel)(this) }
                item { SearchScopeItem(scopeValue, searchScope, app.settings::setWordsSearchScope, scopeLabel)(this) }
                if (filters.isActive) {
                    item { TextButton(onClick = ClearFiltersAction(viewModel), content = WordsClearFiltersLabel.content) }
                }
            }
        }
        // The bar exists only while at least one word is selected; its actions raise the deleting,
        // choosing and creating flags rather than acting themselves.
        if (viewModel.selection.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
                WordsSelectionBarContent(viewModel, deleting, choosingCollection, creating, collections, app, onMessage, context)(this)
            }
        }
        val listState = rememberLazyListState()
        // Scroll-to-top requests from outside are tied to this list's state here.
        ScrollToTopOn(scrollToTop, listState)
        // Each word names its collection only while the list spans several.
        val names = if (collectionId == null) collections.value.associate { it.id to collectionName(it) } else null
        // Row content is built once per composition; a tap opens the entry by its id.
        val itemContent = WordsItemsContent(shown, names, viewModel.selection, { onOpenEntry(it.id) }, viewModel)
        // The 88 dp at the list's end let the last word scroll clear of the scroll-to-top button.
        Box(Modifier.weight(1f)) {
            LazyColumn(state = listState, contentPadding = PaddingValues(bottom = 88.dp)) {
                // Rows are keyed by entry id through the lambda given to WordsItemsKey, so a row
                // keeps its identity when sort or filters reorder the list.
                items(shown.size, WordsItemsKey({ (it as Entry).id }, shown), WordsItemsContentType(NullItemKey, shown)) { itemContent(this, it) }
                if (arranged != null && shown.isEmpty()) {
                    item {
                        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                stringResource(if (search.isBlank() && !filters.isActive) R.string.words_empty else R.string.words_no_match),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // A word search finds nothing: offer the same search over the whole text.
                            if (search.isNotBlank() && searchScope == WordsSearchScope.Headword) {
                                // Changing the setting updates the flow, which recomposes this
                                // screen with the new scope and reruns the query.
                                TextButton(
                                    onClick = { app.settings.setWordsSearchScope(WordsSearchScope.FullText) },
                                    content = WordsSearchFullTextLabel.content,
                                )
                            }
                            if (filters.isActive) TextButton(onClick = ClearFiltersAction(viewModel), content = WordsClearFiltersLabel.content)
                        }
                    }
                }
            }
            ScrollToTopButton(listState, Modifier.align(Alignment.BottomEnd).padding(16.dp))
        }
    }

    // Creates the collection and moves the selection into it.
    if (creating.value) {
        // onConfirm closes the dialog before the create starts; the work runs in the screen's
        // coroutine scope, which Compose cancels if the screen leaves composition.
        NameDialog(
            title = stringResource(R.string.collection_new),
            initial = "",
            confirm = stringResource(R.string.action_create),
            onDismiss = { creating.value = false },
            onConfirm = { name ->
                creating.value = false
                scope.launch { createCollectionAndMove(app, name, viewModel, onMessage, context) }
                null
            },
        )
    }
}

/**
 * One saved word in the list: its heading and explanation, the collection it is in when the list
 * spans several, and a check box while words are selected ([selected] is null otherwise).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WordCard(entry: Entry, collectionName: String?, selected: Boolean?, onClick: () -> Unit, onLongClick: () -> Unit) {
    // A null selected leaves out the check box; a check box with a null onCheckedChange only
    // displays, and taps reach the whole row through combinedClickable.
    ListItem(
        headlineContent = { WordHeading(entry.label, entry.reading, large = false) },
        supportingContent = { Text(entry.explanation, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        leadingContent = selected?.let { { Checkbox(checked = it, onCheckedChange = null) } },
        trailingContent = collectionName?.let { { Tag(it, muted = true) } },
        colors = if (selected == true) {
            ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
        } else {
            ListItemDefaults.colors()
        },
        modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
    )
}

/** Moves the selected words into [collectionId] off the main thread, then clears the selection and says how many moved. */
internal fun moveSelectedWords(
    words: WordsViewModel,
    app: NotebookApplication,
    onMessage: (String) -> Unit,
    context: Context,
    collectionId: String,
    name: String,
) {
    // The selection is read before launching, so the ids moved are those selected at the call,
    // whatever changes later.
    val ids = words.selection
    // Launched in the app's scope on Main, so the move outlives the screen and the selection and
    // toast are touched on the main thread.
    app.scope.launch(Dispatchers.Main) {
        // runCatching turns a failing move into a failed Result; on success the returned count is
        // the plural quantity below.
        val moved = withContext(Dispatchers.IO) { runCatching { app.notebook.moveEntries(ids, collectionId) } }
        // The selection is cleared only on success, so after a failure the words stay selected for
        // another try.
        moved.onSuccess { words.clearSelection() }
        // For example, 3 words moved into "Verbs" give getQuantityString(words_moved, 3, 3,
        // "Verbs").
        onMessage(
            moved.fold(
                { context.resources.getQuantityString(R.plurals.words_moved, it, it, name) },
                { context.getString(R.string.words_move_failed) },
            ),
        )
    }
}

/**
 * Deletes the selected words as one undoable action and clears the selection; the deletes are
 * counted, and an undo takes the counts back.
 */
suspend fun WordsViewModel.deleteSelection(): PendingDeletion {
    val app = getApplication<NotebookApplication>()
    // The ids are copied out before clearSelection, which lets the bar disappear at once while the
    // deletion still runs.
    val ids = selection
    clearSelection()
    return withContext(Dispatchers.IO) {
        // Entries are read before deletion, since their creation times are needed for counting;
        // ids with no entry drop out here.
        val entries = ids.mapNotNull { app.notebook.entry(it) }
        // Screenshots stay until the undo is forgotten.
        val deletion = app.notebook.deleteEntries(ids, releaseScreenshots = false)
        // Only entries the deletion reports as removed are counted; deleted returns null while
        // counting is off, so the list may be empty.
        val counted = entries.filter { it.id in deletion.entryIds }.mapNotNull { app.usage.counters.deleted(it.createdAt) }
        val message = app.resources.getQuantityString(R.plurals.words_deleted, deletion.words, deletion.words)
        wordDeletionUndo(app, message, deletion, counted)
    }
}

@Composable
internal fun SelectAllIcon() = Icon(Icons.Filled.SelectAll, stringResource(R.string.words_select_all))

@Composable
internal fun DriveFileMoveIcon() = Icon(Icons.AutoMirrored.Filled.DriveFileMove, stringResource(R.string.words_move))

/**
 * The null description leaves this icon decorative for accessibility.
 */
@Composable
internal fun CollectionAddIcon() = Icon(Icons.Filled.CreateNewFolder, contentDescription = null)

@Composable
internal fun DeleteIcon() = Icon(Icons.Filled.Delete, stringResource(R.string.words_delete))

/**
 * The when has no else, so a new sort value must be given a label here before this compiles; the
 * same holds for the three mappings below.
 */
@StringRes
fun WordsSort.sortName(): Int = when (this) {
    WordsSort.Newest -> R.string.words_sort_newest
    WordsSort.Oldest -> R.string.words_sort_oldest
    WordsSort.Updated -> R.string.words_sort_updated
    WordsSort.Word -> R.string.words_sort_word
}

@StringRes
fun WordsSearchScope.searchScopeName(): Int = when (this) {
    WordsSearchScope.Headword -> R.string.words_scope_headword
    WordsSearchScope.FullText -> R.string.words_scope_full_text
}

@StringRes
fun addedName(filter: AddedFilter): Int = when (filter) {
    AddedFilter.Any -> R.string.words_added_any
    AddedFilter.Today -> R.string.words_added_today
    AddedFilter.Week -> R.string.words_added_week
    AddedFilter.Month -> R.string.words_added_month
}

@StringRes
fun detailName(detail: DetailFilter): Int = when (detail) {
    DetailFilter.Any -> R.string.words_details_any
    DetailFilter.NoDictionary -> R.string.words_details_no_dictionary
    DetailFilter.WithNotes -> R.string.words_details_with_notes
}
