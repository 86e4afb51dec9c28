package com.drabelor.lookup.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.R
import com.drabelor.lookup.app
import com.drabelor.lookup.notebook.Collection
import com.drabelor.lookup.notebook.EditField
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntryDraft
import com.drabelor.lookup.notebook.FieldError
import com.drabelor.lookup.notebook.validateDraft
import java.text.NumberFormat
import kotlinx.coroutines.launch

/** Keeps an unsaved draft across configuration changes as JSON. */
private val DraftSaver: Saver<EntryDraft?, String> = Saver(
    save = { it?.toJson() },
    restore = { EntryDraft.fromJson(it) },
)

/**
 * The detail screen for one word. Leaving the in-place editor with edits that differ from the
 * stored word asks first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WordDetailScreen(
    entryId: String,
    onBack: () -> Unit,
    onLookUpPassage: (passage: String, collectionId: String, image: String?) -> Unit,
    onOpenNotebook: (MainTab, SettingsSection?) -> Unit,
    onDeleted: (PendingDeletion) -> Unit,
) {
    val app = LocalContext.current.app
    val context = LocalContext.current
    val entries by rememberNotebookQuery(app.notebook, null, entryId) { listOfNotNull(entry(entryId)) }
    val collections by rememberNotebookQuery(app.notebook, emptyList()) { listCollections() }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    var editing by rememberSaveable { mutableStateOf(false) }
    var showDetails by rememberSaveable { mutableStateOf(false) }
    var draft by rememberSaveable(stateSaver = DraftSaver) { mutableStateOf<EntryDraft?>(null) }
    var confirmDiscard by rememberSaveable { mutableStateOf(false) }
    // Kept with remember because a lambda cannot be saved. After a configuration change the dialog
    // reopens (confirmDiscard is saveable) but this is null, so Discard only ends editing.
    var afterDiscard by remember { mutableStateOf<(() -> Unit)?>(null) }
    var saving by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val entry = entries?.firstOrNull()

    // Ends editing; with unsaved changes it asks first and runs `then` only once they are discarded.
    fun stopEditing(then: (() -> Unit)? = null) {
        // A null draft, or one equal to the stored word, ends editing without asking.
        if (entry != null && draft?.differsFrom(entry) == true) {
            afterDiscard = then
            confirmDiscard = true
            return
        }
        draft = null
        editing = false
        then?.invoke()
    }

    fun lookUpAgain() {
        if (entry == null) return
        draft = EntryDraft.from(entry)
        editing = true
    }

    fun update() {
        val current = draft
        if (current == null || entry == null || saving || validateDraft(current).isNotEmpty()) return
        // An unchanged draft closes the editor without writing and without a snackbar.
        if (!current.differsFrom(entry)) {
            draft = null
            editing = false
            return
        }
        // Captured before the launch, so Undo writes back the values stored at the moment of
        // updating, not later ones.
        val before = EntryDraft.from(entry)
        saving = true
        scope.launch {
            try {
                app.notebook.updateEntry(entry.id, current)
                draft = null
                editing = false
            } finally {
                saving = false
            }
            // This suspends until the snackbar is dismissed or its action is pressed. Only Undo
            // writes again.
            val result = snackbarHostState.showSnackbar(
                message = context.getString(R.string.word_detail_updated),
                actionLabel = context.getString(R.string.action_undo),
            )
            if (result == SnackbarResult.ActionPerformed) {
                app.notebook.updateEntry(entry.id, before)
            }
        }
    }

    fun saveCopy() {
        val current = draft
        // Unlike update(), this does not check for changes, so an unedited draft is still saved as
        // a copy.
        if (current == null || entry == null || saving || validateDraft(current).isNotEmpty()) return
        saving = true
        scope.launch {
            try {
                app.notebook.copyEntry(entry.id, current)
                draft = null
                editing = false
            } finally {
                saving = false
            }
            snackbarHostState.showSnackbar(context.getString(R.string.word_detail_copy_saved))
        }
    }

    // Disabled while the details sheet is open, so back reaches the sheet, whose dismiss request
    // goes through its own close() check.
    BackHandler(enabled = !showDetails) {
        if (editing) {
            stopEditing()
        } else {
            onBack()
        }
    }

    // The word is gone from the notebook: leave the screen.
    LaunchedEffect(entries) {
        // An empty list means the query ran and found no entry, since listOfNotNull turns a
        // missing entry into one. Null is the starting value, so the screen does not leave while
        // the first result is loading.
        if (entries?.isEmpty() == true) onBack()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.word_detail_title), maxLines = 1) },
                navigationIcon = {
                    TextButton(onClick = { if (editing) stopEditing() else onBack() }) {
                        // While editing, Done does not save. It goes through stopEditing(), which
                        // may ask to discard.
                        Text(stringResource(if (editing) R.string.action_done else R.string.action_back))
                    }
                },
                actions = {
                    if (entry != null && !editing) {
                        IconButton(onClick = { lookUpAgain() }) {
                            Icon(Icons.Filled.Edit, stringResource(R.string.word_detail_edit))
                        }
                        IconButton(onClick = { showDetails = true }) {
                            Icon(Icons.Filled.Info, stringResource(R.string.word_detail_details))
                        }
                        IconButton(onClick = { confirmDelete = true }) {
                            Icon(Icons.Filled.Delete, stringResource(R.string.word_detail_delete_icon_description))
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        val current = entry ?: return@Scaffold
        // Null when the word's collection is not in the list. WordView then omits the collection
        // link.
        val collection = collections.firstOrNull { it.id == current.collectionId }
        val body = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
        if (editing) {
            // Falls back to the stored word, so the fields show current values even when no draft
            // is held.
            val edited = draft ?: EntryDraft.from(current)
            val errors = validateDraft(edited)
            Column(modifier = body, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                TextArea(
                    edited.translation,
                    { draft = edited.copy(translation = it) },
                    R.string.word_translation,
                    null,
                    errors[EditField.TRANSLATION],
                )
                TextArea(
                    edited.notes,
                    { draft = edited.copy(notes = it) },
                    R.string.word_notes,
                    null,
                    errors[EditField.NOTES],
                )
                TextArea(
                    edited.sourceReference,
                    { draft = edited.copy(sourceReference = it) },
                    R.string.word_source_reference,
                    null,
                    errors[EditField.SOURCE_REFERENCE],
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End),
                ) {
                    TextButton(onClick = { stopEditing() }) { Text(stringResource(R.string.action_cancel)) }
                    // Validation errors do not disable these buttons. update() and saveCopy()
                    // simply return while any field has an error.
                    TextButton(onClick = { saveCopy() }, enabled = !saving) {
                        Text(stringResource(R.string.word_detail_save_copy))
                    }
                    Button(onClick = { update() }, enabled = !saving) {
                        Text(stringResource(R.string.word_detail_update))
                    }
                }
            }
        } else {
            Column(modifier = body, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                WordView(
                    current,
                    collection,
                    { onOpenNotebook(MainTab.Words, null) },
                    Modifier.fillMaxWidth(),
                )
                // The passage opens in the word's collection, with its image.
                TextButton(onClick = { onLookUpPassage(current.text, current.collectionId, current.screenshot) }) {
                    Text(stringResource(R.string.word_detail_look_up))
                }
            }
        }
    }

    // The sheet also requires the entry, so it disappears if the word is removed while it is open.
    if (showDetails && entry != null) {
        EntryDetailsSheet(
            entry,
            collections,
            { showDetails = false },
            {
                // Called only after a successful update in the sheet: it closes the sheet, counts
                // the edit and confirms with a snackbar.
                showDetails = false
                app.usage.counters.edited()
                scope.launch {
                    snackbarHostState.showSnackbar(context.getString(R.string.word_detail_saved))
                }
            },
        )
    }

    if (confirmDiscard) {
        AlertDialog(
            onDismissRequest = {
                confirmDiscard = false
                afterDiscard = null
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmDiscard = false
                    draft = null
                    editing = false
                    afterDiscard?.invoke()
                    afterDiscard = null
                }) { Text(stringResource(R.string.action_discard)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    confirmDiscard = false
                    afterDiscard = null
                }) { Text(stringResource(R.string.action_keep_editing)) }
            },
            title = { Text(stringResource(R.string.discard_edits_title)) },
            text = { Text(stringResource(R.string.discard_edits_body)) },
        )
    }

    if (confirmDelete && entry != null) {
        // Deletion is deferred. The commit lambda goes to onDeleted and the screen leaves;
        // deleteEntry runs only if that callback commits it.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    onDeleted(
                        PendingDeletion(
                            label = context.getString(R.string.word_detail_deleted, entry.label),
                            commit = { app.notebook.deleteEntry(entry.id) },
                        ),
                    )
                    onBack()
                }) { Text(stringResource(R.string.word_detail_delete_word)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.action_cancel)) }
            },
            title = { Text(stringResource(R.string.word_detail_delete_title, entry.label)) },
            text = { Text(stringResource(R.string.word_detail_delete_body)) },
        )
    }
}

@Composable
private fun WordView(entry: Entry, collection: Collection?, onOpenCollection: () -> Unit, modifier: Modifier) {
    // Saveable, so whether the source reference is shown survives a configuration change. It
    // starts hidden.
    var showMore by rememberSaveable { mutableStateOf(false) }
    // Lets the lemma, translation and notes be selected and copied.
    SelectionContainer(modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(entry.label, style = MaterialTheme.typography.headlineMedium)
            if (collection != null) {
                TextButton(onClick = onOpenCollection) { Text(collection.name) }
            }
            Section(stringResource(R.string.word_translation)) { Text(entry.translation) }
            Section(stringResource(R.string.word_notes)) { Text(entry.notes) }
            if (showMore) {
                Detail(stringResource(R.string.word_source_reference), entry.sourceReference)
            }
            TextButton(onClick = { showMore = !showMore }) {
                Text(stringResource(if (showMore) R.string.word_detail_show_less else R.string.word_detail_show_more))
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EntryDetailsSheet(
    entry: Entry,
    collections: List<Collection>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val app = LocalContext.current.app
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on the entry id, so a different entry starts from its own stored values. Starting from
    // the entry keeps the draft non-null until restore.
    var draft by rememberSaveable(entry.id, stateSaver = DraftSaver) {
        mutableStateOf<EntryDraft?>(EntryDraft.from(entry))
    }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Not saveable, so after a configuration change the discard prompt is gone while the draft
    // survives.
    var confirmDiscard by remember { mutableStateOf(false) }
    val current = draft ?: EntryDraft.from(entry)
    // Only the fields this sheet edits block saving.
    val errors = validateDraft(current).filterKeys {
        it in setOf(EditField.NOTES, EditField.TRANSLATION, EditField.SOURCE_REFERENCE)
    }

    fun close() {
        // Swipe, back, scrim tap and Cancel all come here. Only a changed draft asks before
        // closing.
        if (current.differsFrom(entry)) {
            confirmDiscard = true
            return
        }
        onDismiss()
    }

    fun save() {
        if (saving || errors.isNotEmpty()) return
        // Saving an unchanged draft just closes the sheet without writing.
        if (!current.differsFrom(entry)) {
            onDismiss()
            return
        }
        saving = true
        error = null
        scope.launch {
            try {
                app.notebook.updateEntry(entry.id, current)
                onSaved()
            } catch (e: Exception) {
                error = context.getString(R.string.word_detail_save_failed)
            } finally {
                saving = false
            }
        }
    }

    // Dismiss requests are routed through close() so unsaved edits are not lost silently.
    ModalBottomSheet(onDismissRequest = ::close, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(entry.label, style = MaterialTheme.typography.titleLarge)
            // No collection line is shown when the entry's collection is not among those loaded.
            collections.firstOrNull { it.id == entry.collectionId }?.let {
                Detail(stringResource(R.string.word_collection), it.name)
            }
            TextArea(
                current.translation,
                { draft = current.copy(translation = it) },
                R.string.word_translation,
                null,
                errors[EditField.TRANSLATION],
            )
            TextArea(
                current.notes,
                { draft = current.copy(notes = it) },
                R.string.word_notes,
                null,
                errors[EditField.NOTES],
            )
            TextArea(
                current.sourceReference,
                { draft = current.copy(sourceReference = it) },
                R.string.word_source_reference,
                null,
                errors[EditField.SOURCE_REFERENCE],
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End),
            ) {
                TextButton(onClick = ::close) { Text(stringResource(R.string.action_cancel)) }
                Button(onClick = ::save, enabled = !saving && errors.isEmpty()) {
                    Text(stringResource(R.string.action_save))
                }
            }
        }
    }

    if (confirmDiscard) {
        AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDiscard = false
                    onDismiss()
                }) { Text(stringResource(R.string.action_discard)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDiscard = false }) {
                    Text(stringResource(R.string.action_keep_editing))
                }
            },
            title = { Text(stringResource(R.string.discard_edits_title)) },
            text = { Text(stringResource(R.string.discard_edits_body)) },
        )
    }
}

@Composable
fun TextArea(
    value: String,
    onValueChange: (String) -> Unit,
    label: Int,
    placeholder: Int?,
    error: FieldError?,
) {
    // A null placeholder or error leaves that slot null, so the field shows no placeholder or
    // supporting line.
    val placeholderText: (@Composable () -> Unit)? = placeholder?.let { id -> { Text(stringResource(id)) } }
    val supportingText: (@Composable () -> Unit)? = error?.let { fieldError -> { ErrorText(fieldError) } }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        placeholder = placeholderText,
        supportingText = supportingText,
        isError = error != null,
        minLines = 2,
    )
}

@Composable
private fun errorText(error: FieldError): String {
    val limit = error.limit
    return if (limit == null) {
        stringResource(error.message)
    } else {
        // The limit is formatted with the default locale's integer grouping, for example 2000
        // shows as "2,000" in US English.
        stringResource(error.message, NumberFormat.getIntegerInstance().format(limit))
    }
}

@Composable
private fun ErrorText(error: FieldError, muted: Boolean = false) {
    Text(
        errorText(error),
        color = if (muted) Color.Unspecified else MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        content()
    }
}

@Composable
fun Detail(label: String, value: String) {
    Text(
        stringResource(R.string.word_field, label, value),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
