/*
 * Builds the Collections tab UI and the per-collection controls in Compose. CollectionsScreen
 * picks one of three views: a collection's terms, a word list locked to one collection, or the
 * list of all collections with entry counts and a button to create one. CollectionActions keeps
 * saveable flags for its kind chooser, overflow menu, rename dialog and delete dialog, and each
 * dialog is shown while its flag is true. Kind changes and deletes are launched on app.scope with
 * Dispatchers.IO. Create and rename run inside the name dialog's confirm callback, which yields
 * null on success or the result of collectionError on failure.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.R
import com.drabelor.lookup.app
import com.drabelor.lookup.notebook.Collection
import com.drabelor.lookup.notebook.SOURCE_KINDS
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Seconds the delete dialog counts down before a non-empty collection can be deleted. With 3, the
 * counter goes 3, 2, 1, 0 at one-second steps, so the button arms after about three seconds.
 */
private const val DELETE_WAIT_SECONDS = 3

/**
 * The Collections tab: the collections the notebook holds, each opened through [onOpenCollection];
 * the current collection is marked. An open collection shows its words ([collectionWords]), and
 * [termsCollection] shows that collection's terms.
 */
@Composable
fun CollectionsScreen(
    collectionId: String?,
    collectionWords: WordsViewModel,
    termsCollectionId: String?,
    termsCollection: Collection?,
    onOpenCollection: (String?) -> Unit,
    onOpenEntry: (String?) -> Unit,
    onDeleted: (PendingDeletion) -> Unit,
    snackbar: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    // The terms need the loaded collection; an id without one falls through to the collection.
    if (termsCollectionId != null && termsCollection != null) {
        // Returning here keeps the list and the word view from composing under the terms screen.
        CollectionTermsScreen(termsCollection, snackbar, modifier)
        return
    }
    // An open collection replaces the list with the shared words view model, locked to that id.
    if (collectionId != null) {
        // Another collection opens unfiltered; the same one keeps its search across recreation.
        LaunchedEffect(collectionId) {
            // The effect is keyed on the id, so it runs again only when a different collection is
            // opened, not on every recomposition.
            if (collectionWords.collectionId != collectionId) collectionWords.showCollection(collectionId)
        }
        WordsScreen(collectionWords, null, onOpenEntry, onDeleted, modifier, lockedCollectionId = collectionId)
        return
    }

    val app = LocalContext.current.app
    // The second argument is the value shown until the query returns, so the list starts empty and
    // fills in when the notebook answers.
    val collections by rememberNotebookQuery(app.notebook, emptyList()) { listCollections() }
    // A collection missing from this map is shown with a count of 0 (see the row below).
    val counts by rememberNotebookQuery(app.notebook, emptyMap()) { entryCounts() }

    // Collected with lifecycle awareness, so the current-collection mark follows settings changes
    // while the screen is visible.
    val selectedId by app.settings.currentCollectionId.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Saveable so an open create dialog survives configuration changes.
    var creatingNew by rememberSaveable { mutableStateOf(false) }

    Box(modifier.fillMaxSize()) {
        // The bottom padding of 88dp is the 56dp button plus 16dp on each side of it, so the last
        // row can scroll clear of the button.
        LazyColumn(contentPadding = PaddingValues(bottom = 88.dp)) {
            item {
                Text(
                    stringResource(R.string.collections_intro),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(24.dp),
                )
            }
            // Keying by collection id keeps each row's identity when the list reorders; LazyColumn
            // requires these keys to be unique.
            items(collections.size, key = {
                collections[it].id
            }) { index ->
                val collection = collections[index]
                CollectionRow(
                    collection = collection,
                    count = counts[collection.id] ?: 0,
                    current = collection.id == selectedId,
                    onClick = { onOpenCollection(collection.id) },
                )
            }
        }
        FloatingActionButton(
            onClick = { creatingNew = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
            shape = CircleShape,
        ) {
            Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.action_new_collection))
        }
    }

    // Create a collection and make it the current one.
    if (creatingNew) {
        // If creation throws, creatingNew stays true, so the dialog stays open with the error. On
        // success the new collection becomes the current one before the dialog closes.
        NameDialog(
            title = stringResource(R.string.collection_new),
            initial = "",
            confirm = stringResource(R.string.action_create),
            onDismiss = { creatingNew = false },
            onConfirm = { name ->
                runCatching { app.notebook.createCollection(name) }
                    .fold(
                        onSuccess = {
                            app.settings.setCurrentCollectionId(it.id)
                            creatingNew = false
                            null
                        },
                        onFailure = { e -> collectionError(context, e, R.string.collection_create_failed) },
                    )
            },
        )
    }
}

@Composable
fun CollectionRow(
    collection: Collection,
    count: Int,
    current: Boolean,
    onClick: () -> Unit,
) {
    // The whole item is clickable, so the trailing arrow is only decoration and has no content
    // description.
    ListItem(
        headlineContent = { Text(collectionName(collection)) },
        supportingContent = {
            Column {
                // Only the non-null parts are joined. Example: 5 words, kind "web", current gives
                // three parts with the dot separator between them. An untagged collection that is
                // not current shows only the word count.
                Text(
                    listOfNotNull(
                        pluralStringResource(R.plurals.word_count, count, count),
                        collection.kind?.let { stringResource(sourceKindLabel(it)) },
                        stringResource(R.string.collections_saving_here).takeIf { current },
                    ).joinToString(stringResource(R.string.separator_dot)),
                )
                // When formatDate returns null, the raw stored timestamp string is shown instead.
                Text(
                    stringResource(
                        R.string.collection_dates,
                        formatDate(collection.createdAt) ?: collection.createdAt,
                        formatDate(collection.updatedAt) ?: collection.updatedAt,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * The source-kind chip and the rename/delete menu for one collection. Deleting asks for confirmation
 * first; failures are reported through [onMessage].
 */
@Composable
fun CollectionActions(
    collection: Collection,
    onMessage: (String) -> Unit,
    onDeleted: (PendingDeletion) -> Unit,
    onOpenTerms: () -> Unit,
) {
    // The menu, rename and delete flags are kept as MutableState holders because
    // CollectionMenuItems receives the holders and sets them. editingKind is used only here, so it
    // is delegated directly.
    val app = LocalContext.current.app
    val context = LocalContext.current
    var editingKind by rememberSaveable { mutableStateOf(false) }
    val menuOpenState = rememberSaveable { mutableStateOf(false) }
    var menuOpen by menuOpenState
    val renamingState = rememberSaveable { mutableStateOf(false) }
    var renaming by renamingState
    val deletingState = rememberSaveable { mutableStateOf(false) }
    var deleting by deletingState

    // The source-kind chip sits before the overflow menu.
    TextButton(onClick = { editingKind = true }) {
        // An untagged collection shows the generic kind label. The width cap of 120dp with
        // ellipsis keeps a long label from crowding the menu button.
        Text(
            stringResource(collection.kind?.let(::sourceKindLabel) ?: R.string.collection_kind),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 120.dp),
        )
        Icon(
            Icons.Filled.ArrowDropDown,
            contentDescription = stringResource(R.string.collection_kind_description, collectionName(collection)),
        )
    }
    // Persists the chosen tag off the main thread.
    if (editingKind) {
        // The dialog closes before the write starts. The write runs on app.scope rather than a
        // composition scope, so leaving the screen does not cancel it.
        KindDialog(
            collection = collection,
            onDismiss = { editingKind = false },
            onChoose = { kind ->
                editingKind = false
                app.scope.launch(Dispatchers.IO) { updateCollectionKind(app, collection, kind, onMessage, context) }
            },
        )
    }

    Box {
        IconButton(onClick = { menuOpen = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.collection_options))
        }
        // Dismissing by tapping outside only clears menuOpen. The items can set the rename or
        // delete flags through the holders passed in.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            CollectionMenuItems(
                menuOpen = menuOpenState,
                onOpenTerms = onOpenTerms,
                collection = collection,
                renaming = renamingState,
                deleting = deletingState,
            )
        }
    }

    if (deleting) {
        // The flag is cleared first so the dialog closes at once, without waiting for the
        // background delete.
        DeleteCollectionDialog(
            collection = collection,
            onDismiss = { deleting = false },
            onDelete = {
                deleting = false
                // Whether the deleted collection is the current one, read at tap time.
                val deletedWasSelected = app.settings.currentCollectionId.value == collection.id
                // The delete runs off the main thread.
                app.scope.launch(Dispatchers.IO) {
                    // The selection flag is captured on the main thread before launch, so it
                    // reflects the state at the moment of the tap.
                    deleteCollectionWithUndo(app, collection, onMessage, context, onDeleted, deletedWasSelected)
                }
            },
        )
    }

    if (renaming) {
        // Same pattern as create: a failure returns the error and leaves renaming true, so the
        // dialog stays open. Success closes it.
        NameDialog(
            title = stringResource(R.string.collection_rename),
            initial = collection.name,
            confirm = stringResource(R.string.action_rename),
            onDismiss = { renaming = false },
            onConfirm = { name ->
                runCatching { app.notebook.renameCollection(collection.id, name) }
                    .fold(
                        onSuccess = {
                            renaming = false
                            null
                        },
                        onFailure = { e -> collectionError(context, e, R.string.collection_rename_failed) },
                    )
            },
        )
    }
}

/**
 * The source-kind tag for a collection: a chooser over the [SOURCE_KINDS] tags plus none. Calls
 * [onChoose] with the picked tag (null for none); choosing the current tag just closes.
 */
@Composable
private fun KindDialog(
    collection: Collection,
    onDismiss: () -> Unit,
    onChoose: (String?) -> Unit,
) {
    // There is no confirm button: tapping a row either applies the kind or, for the current one,
    // just dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.collection_kind_title, collectionName(collection))) },
        text = {
            Column {
                Text(
                    stringResource(R.string.collection_kind_text),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // The list is SOURCE_KINDS with null appended, so "none" always comes last. Each
                // row is selectable with the radio-button role, which makes the whole row the
                // touch target.
                Column(Modifier.selectableGroup()) {
                    (SOURCE_KINDS + null).forEach { kind ->
                        val selected = kind == collection.kind
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = selected,
                                    onClick = { if (selected) onDismiss() else onChoose(kind) },
                                    role = Role.RadioButton,
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // onClick is null so the RadioButton takes no clicks of its own. The
                            // enclosing row's selectable handles the tap and its accessibility
                            // semantics.
                            RadioButton(selected = selected, onClick = null, modifier = Modifier.padding(12.dp))
                            // Null maps to the "none" label; any other tag goes through
                            // sourceKindLabel.
                            Text(stringResource(kind?.let(::sourceKindLabel) ?: R.string.collection_kind_none))
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/** The label for a source-kind tag; any tag not listed reads as a novel. */
fun sourceKindLabel(kind: String): Int = when (kind) {
    "vn" -> R.string.source_kind_vn
    "web" -> R.string.source_kind_web
    "game" -> R.string.source_kind_game
    "manga" -> R.string.source_kind_manga
    "other" -> R.string.source_kind_other
    else -> R.string.source_kind_novel
}

/**
 * Confirm deleting a collection, stating its size up front. When the collection is non-empty, the
 * destructive confirm button arms only after a short countdown. On confirm the caller performs the
 * delete.
 */
@Composable
private fun DeleteCollectionDialog(
    collection: Collection,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
) {
    // The count query is keyed on collection.id and starts at null, so the dialog can tell "not
    // yet counted" from an empty collection.
    val app = LocalContext.current.app
    // null while counting — the delete button stays disabled until we know whether to arm it.
    val count by rememberNotebookQuery(app.notebook, null, collection.id) { entryCounts()[collection.id] ?: 0 }
    // Whole seconds left to wait; only a non-empty collection has to wait them out.
    val wait = remember { mutableIntStateOf(DELETE_WAIT_SECONDS) }
    // wait itself is also passed to DeleteCollectionButtonLabel, so the label reads the same
    // counter this dialog decrements.
    var secondsLeft by wait
    // Keyed on Unit, the countdown starts once when the dialog enters composition. It runs
    // whatever the count is. Because wait uses remember rather than rememberSaveable, recreating
    // the dialog starts again at 3.
    LaunchedEffect(Unit) {
        // Each pass waits one second and then decrements, so the loop ends exactly at 0 and never
        // goes negative.
        while (secondsLeft > 0) {
            delay(1_000)
            secondsLeft--
        }
    }
    // Example: a count of 0 arms the button at once. A count of 12 arms it only once secondsLeft
    // reaches 0. A null count can still arm it once the countdown ends, which is why enabled below
    // also requires a known count.
    val armed = count == 0 || secondsLeft == 0

    // If the countdown finishes while the count query is still pending, the button stays disabled
    // until the count arrives.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.collection_delete_title, collection.name)) },
        text = {
            // null while counting; keep the dialog quiet until we know the size, then state it.
            count?.let { terms ->
                Text(
                    if (terms == 0) {
                        // An empty collection gets its own message rather than a zero plural.
                        stringResource(R.string.collection_delete_empty)
                    } else {
                        // The count is passed twice: once to choose the plural form and once as
                        // the format argument.
                        pluralStringResource(R.plurals.collection_delete_text, terms, terms)
                    },
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = onDelete,
                enabled = count != null && armed,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { DeleteCollectionButtonLabel(!armed, wait) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}
