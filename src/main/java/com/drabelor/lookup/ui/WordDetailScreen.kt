/*
 * Shows one notebook word and lets the user edit its translation, notes and source reference in
 * place, edit more fields in a details sheet, or delete it with an undo. Screen state lives in
 * MutableState holders created in WordDetailScreen and passed by reference to the top-level
 * helpers (stopEditing, lookUpAgain, update, saveCopy, save, close), so those helpers change the
 * screen by writing the holders. Each path that ends editing compares the draft with the stored
 * entry through differsFrom and opens a discard dialog first when they differ. Writes run on
 * Dispatchers.IO and report back through the snackbar, while deletion runs on the application's
 * scope so it can finish after the screen has closed.
 */
package com.drabelor.lookup.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.app
import com.drabelor.lookup.notebook.Collection
import com.drabelor.lookup.notebook.EditField
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntryDraft
import com.drabelor.lookup.notebook.FieldError
import com.drabelor.lookup.notebook.validateDraft
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    // Starts as null, the initial value given, and becomes an empty list when entry(entryId) finds
    // nothing; the two cases mean different things to the effect further down.
    val entries by rememberNotebookQuery(app.notebook, null, entryId) { listOfNotNull(entry(entryId)) }
    // Kept as the State object as well as a delegate, because WordDetailContent is handed the
    // holder itself.
    val collectionsState = rememberNotebookQuery(app.notebook, emptyList()) { listCollections() }
    val collections by collectionsState
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    // The holder objects for editing, draft and discarding are passed to the top-level helpers,
    // which write .value directly; the delegates only read the same state here.
    val editingState = rememberSaveable { mutableStateOf(false) }
    var editing by editingState
    var showDetails by rememberSaveable { mutableStateOf(false) }
    // The top bar's Edit opens the field editor; the word card's Look Up Again opens the lookup page.
    var fields by rememberSaveable { mutableStateOf(false) }
    // A null draft means nothing has been typed yet; DraftSaver lets a typed draft survive
    // recreation.
    val draftState = rememberSaveable(stateSaver = DraftSaver) { mutableStateOf<EntryDraft?>(null) }
    var draft by draftState
    val discardingState = rememberSaveable { mutableStateOf(false) }
    var confirmDiscard by discardingState
    // Kept with remember because a lambda cannot be saved. After a configuration change the dialog
    // reopens (confirmDiscard is saveable) but this is null, so its Cancel only ends editing.
    val leavingState = remember { mutableStateOf<(() -> Unit)?>(null) }
    var afterDiscard by leavingState
    // Plain remember, so a recreated screen starts with saving false and the buttons enabled even
    // if a write from before is still running.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Null both while the query is loading and when the word is missing.
    val entry = entries?.firstOrNull()

    // Binds the current holders so callers in this screen can end editing with no arguments; no
    // follow-up action is passed here.
    fun stopEditing() = stopEditing(entry, draftState, leavingState, discardingState, editingState)

    // Once editing ends, however it ends, the word card's Look Up Again opens the lookup page again.
    LaunchedEffect(editing) { if (!editing) fields = false }

    // Disabled while the details sheet is showing, so that back press is left to the sheet rather
    // than ending editing or leaving.
    BackHandler(enabled = !showDetails) {
        if (editing) {
            stopEditing()
        } else {
            onBack()
        }
    }

    // The word is gone from the notebook: leave the screen.
    LaunchedEffect(entries) {
        // Checks for an empty list rather than null, so the first frame, before the query has
        // loaded, does not close the screen.
        if (entries?.isEmpty() == true) onBack()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.word_detail_title), maxLines = 1) },
                navigationIcon = {
                    TextButton(onClick = { if (editing) stopEditing() else onBack() }) {
                        Text(stringResource(if (editing) R.string.action_done else R.string.action_back))
                    }
                },
                actions = {
                    if (entry != null && !editing) {
                        // fields is set before lookUpAgain seeds the draft from stored values, so
                        // that once editing turns true the field editor is shown rather than the
                        // lookup page.
                        IconButton(onClick = { fields = true; lookUpAgain(entry, draftState, editingState) }) {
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
        // May be null while the collections list is still its empty initial value or when no
        // collection matches the word's id; the link row then leaves out the collection button.
        val collection = collections.firstOrNull { it.id == current.collectionId }
        // Editing without fields, as started from the card's Look Up Again, falls through to the
        // other branch, which gets the same editing and draft holders.
        if (editing && fields) {
            val body = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
            // Until the first keystroke the draft is null and the fields show the stored values;
            // the first change then creates a draft from those values.
            val edited = draft ?: EntryDraft.from(current)
            // Absent keys mean no error, so each errors[...] lookup gives null for a valid field.
            val errors = validateDraft(edited)
            Column(modifier = body, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each change copies the whole edited draft, so the other two fields keep their
                // current text.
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
                    // Cancel goes through stopEditing, so a draft that differs from the word asks
                    // first.
                    TextButton(onClick = { stopEditing() }) { Text(stringResource(R.string.action_cancel)) }
                    // Save Copy and Update are disabled while saving, and both helpers also check
                    // saving.value themselves, so a second tap that lands before recomposition is
                    // ignored.
                    TextButton(onClick = { saveCopy(current, scope, draftState, savingState, app, snackbarHostState, context, editingState) }, enabled = !saving) {
                        Text(stringResource(R.string.word_detail_save_copy))
                    }
                    Button(onClick = { update(current, scope, draftState, savingState, editingState, app, snackbarHostState, context) }, enabled = !saving) {
                        Text(stringResource(R.string.word_detail_update))
                    }
                }
            }
        } else {
            // The word card or the lookup page; the card scrolls by itself, and its links stay below it.
            val content = WordDetailContent(
                current, editingState, draftState, scope, app, context, discardingState, onLookUpPassage, onOpenNotebook,
                savingState, snackbarHostState, leavingState, collectionsState,
            )
            // The Scaffold's padding is applied here, which is why the content is given empty
            // PaddingValues.
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // weight(1f) gives the card all remaining height, keeping the link row pinned at
                // the bottom.
                Box(Modifier.weight(1f).fillMaxWidth()) { content(PaddingValues()) }
                // The link row is hidden while editing so no navigation starts with an unsaved
                // draft.
                if (!editing) Row(Modifier.padding(horizontal = 8.dp)) {
                    if (collection != null) {
                        TextButton(onClick = { onOpenNotebook(MainTab.Words, null) }) { Text(collectionName(collection)) }
                    }
                    // The passage opens in the word's collection, with its image.
                    TextButton(onClick = { onLookUpPassage(current.text, current.collectionId, current.screenshot) }) {
                        Text(stringResource(R.string.word_detail_look_up))
                    }
                }
            }
        }
    }

    // The sheet is built only once the word has loaded.
    if (showDetails && entry != null) {
        EntryDetailsSheet(
            entry,
            collections,
            { showDetails = false },
            {
                // On a saved sheet the sheet closes first, then one edit is counted and the
                // confirmation snackbar is shown on this screen's scope.
                showDetails = false
                app.usage.counters.edited()
                scope.launch { showDetailsSaved(snackbarHostState, context) }
            },
        )
    }

    // Both dismiss paths clear afterDiscard, so an action stored by an earlier stopEditing call
    // cannot run after a later discard.
    if (confirmDiscard) {
        AlertDialog(
            onDismissRequest = {
                confirmDiscard = false
                afterDiscard = null
            },
            confirmButton = { CancelEditButton(discardingState, draftState, entry, app, editingState, leavingState) },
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

    // Deletion is confirmed by the user; onBack runs right after the launch, so the coroutine
    // usually finishes after this screen is gone.
    if (confirmDelete && entry != null) {
        // The word is deleted at once on the application scope, which outlives this screen, and
        // onDeleted gets the undo; its screenshots go only when the undo is forgotten.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    val message = context.getString(R.string.word_detail_deleted, entry.label)
                    app.scope.launch(Dispatchers.Main) {
                        // runCatching turns any exception from deleteEntry into null, and the
                        // elvis then shows the failure toast and ends the coroutine without
                        // calling onDeleted.
                        val deletion = withContext(Dispatchers.IO) {
                            runCatching { app.notebook.deleteEntry(entry.id, releaseScreenshots = false) }.getOrNull()
                        } ?: run {
                            // Uses the application context, since the screen may already have left
                            // by the time the delete fails.
                            Toast.makeText(app, R.string.word_detail_delete_failed, Toast.LENGTH_LONG).show()
                            return@launch
                        }
                        // deleted() may return null; listOfNotNull leaves zero or one counter for
                        // the undo to reverse.
                        val counted = listOfNotNull(app.usage.counters.deleted(entry.createdAt))
                        onDeleted(wordDeletionUndo(app, message, deletion, counted))
                    }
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

/** Ends editing; with unsaved changes it asks first and runs `then` only once they are discarded. */
internal fun stopEditing(
    entry: Entry?,
    draft: MutableState<EntryDraft?>,
    leaving: MutableState<(() -> Unit)?>,
    discarding: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    then: (() -> Unit)? = null,
) {
    // A null draft makes the comparison null rather than true, so editing ends at once; a missing
    // entry also ends without asking.
    if (entry != null && draft.value?.differsFrom(entry) == true) {
        // The follow-up action is held until the dialog's discard button runs; it is dropped if
        // the user keeps editing.
        leaving.value = then
        discarding.value = true
        return
    }
    // The draft is cleared before editing turns off, and then runs only after both, so it sees a
    // settled screen.
    draft.value = null
    editing.value = false
    then?.invoke()
}

/** Starts editing [entry] from its stored values. */
internal fun lookUpAgain(entry: Entry?, draft: MutableState<EntryDraft?>, editing: MutableState<Boolean>) {
    // With no loaded entry nothing happens and editing stays off.
    if (entry == null) return
    draft.value = EntryDraft.from(entry)
    editing.value = true
}

/** Writes the draft into [entry] and offers Undo; a failed write keeps the editor open. */
internal fun update(
    entry: Entry,
    scope: CoroutineScope,
    draft: MutableState<EntryDraft?>,
    saving: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    app: NotebookApplication,
    snackbar: SnackbarHostState,
    context: android.content.Context,
) {
    val current = draft.value
    // Returns without a message when there is no draft, a write is in flight, or any field is
    // invalid; the field errors are already shown inline.
    if (current == null || saving.value || validateDraft(current).isNotEmpty()) return
    // An unchanged draft just closes the editor, with no write and no snackbar.
    if (!current.differsFrom(entry)) {
        draft.value = null
        editing.value = false
        return
    }
    // The snapshot for Undo is taken from the entry before the write starts.
    val before = EntryDraft.from(entry)
    // Set before launching, so a tap arriving before the coroutine runs is already blocked.
    saving.value = true
    scope.launch {
        // updateEntryError gives null on success; any non-null value is treated as a failure.
        val error = withContext(Dispatchers.IO) { updateEntryError(app, entry, current) }
        // Reset before both branches, so the buttons come back whether the write failed or
        // succeeded.
        saving.value = false
        // A failed write keeps the draft and the editor open.
        if (error != null) {
            snackbar.showSnackbar(context.getString(R.string.word_detail_save_failed))
            return@launch
        }
        draft.value = null
        editing.value = false
        // showSnackbar suspends until the message is dismissed or its action is tapped.
        val result = snackbar.showSnackbar(
            message = context.getString(R.string.word_detail_updated),
            actionLabel = context.getString(R.string.action_undo),
        )
        if (result == SnackbarResult.ActionPerformed) {
            // Undo writes the earlier values back; the result of that write is not checked.
            withContext(Dispatchers.IO) { updateEntryResult(app, entry, before) }
        }
    }
}

/** Saves the draft as a new word beside [entry] ([runSaveCopy]). */
internal fun saveCopy(
    entry: Entry,
    scope: CoroutineScope,
    draft: MutableState<EntryDraft?>,
    saving: MutableState<Boolean>,
    app: NotebookApplication,
    snackbar: SnackbarHostState,
    context: android.content.Context,
    editing: MutableState<Boolean>,
) {
    val current = draft.value
    // The same guards as update, but an unchanged draft is still saved, since a copy is a new
    // word.
    if (current == null || saving.value || validateDraft(current).isNotEmpty()) return
    // Set before launching so a second tap is blocked; runSaveCopy receives the holder along with
    // the draft and editing holders.
    saving.value = true
    scope.launch { runSaveCopy(app, snackbar, context, entry, current, saving, draft, editing) }
}

/** The word card ([WordViewContent]); its screenshot viewer stays open across a configuration change. */
@Composable
internal fun WordView(entry: Entry, collection: Collection?, onLookUpAgain: () -> Unit, modifier: Modifier) {
    // Saveable, so an open screenshot viewer reopens after recreation.
    val viewing = rememberSaveable { mutableStateOf(false) }
    Box(modifier) { WordViewContent(entry, onLookUpAgain, viewing, collection) }
}

/** The details sheet: collection, notes, translation, source reference and image ([EntryDetailsSheetContent]). */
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
    // Keyed by entry.id, so a different word starts a fresh draft; it is seeded from stored
    // values, so it is not null at first.
    val draft = rememberSaveable(entry.id, stateSaver = DraftSaver) {
        mutableStateOf<EntryDraft?>(EntryDraft.from(entry))
    }
    // saving, error and confirmDiscard use plain remember and reset to their defaults after
    // recreation.
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val confirmDiscard = remember { mutableStateOf(false) }
    val current = draft.value ?: EntryDraft.from(entry)
    // Only the fields this sheet edits block saving.
    val errors = validateDraft(current).filterKeys {
        it in setOf(EditField.NOTES, EditField.TRANSLATION, EditField.SOURCE_REFERENCE)
    }
    val content = EntryDetailsSheetContent(
        entry, collections, current, draft, scope, app, errors, error, onDismiss, onSaved, context, saving, confirmDiscard,
    )

    // The close action is rebuilt each composition from the current draft, so a swipe or back
    // press on an edited sheet asks before closing.
    ModalBottomSheet(onDismissRequest = EntryDetailsSheetCloseAction(current, entry, onDismiss, confirmDiscard), sheetState = sheetState) {
        with(content) { invoke() }
    }

    if (confirmDiscard.value) {
        AlertDialog(
            onDismissRequest = { confirmDiscard.value = false },
            confirmButton = { EntryDetailsSheetDiscardButton(current, entry, app, onDismiss, confirmDiscard)() },
            dismissButton = { EntryDetailsSheetDiscardConfirm(confirmDiscard)() },
            title = { Text(stringResource(R.string.discard_edits_title)) },
            text = { Text(stringResource(R.string.discard_edits_body)) },
        )
    }
}

/**
 * Closes at once for a null draft or one that matches the entry; otherwise it only opens the
 * discard dialog.
 */
internal fun close(current: EntryDraft?, entry: Entry, onDismiss: () -> Unit, confirmingDiscard: MutableState<Boolean>) {
    if (current != null && current.differsFrom(entry)) {
        confirmingDiscard.value = true
        return
    }
    onDismiss()
}

/** Writes the sheet's draft off the main thread; saving an unchanged draft just closes the sheet. */
internal fun save(
    errors: Map<EditField, FieldError>,
    current: EntryDraft,
    entry: Entry,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    app: NotebookApplication,
    onSaved: () -> Unit,
    context: android.content.Context,
) {
    // Ignored while a save is running or while any of the filtered errors remains.
    if (savingState.value || errors.isNotEmpty()) return
    // Saving an unchanged draft closes the sheet without writing.
    if (!current.differsFrom(entry)) {
        onDismiss()
        return
    }
    savingState.value = true
    // A message from an earlier failed attempt is cleared before the retry.
    errorState.value = null
    scope.launch {
        // entryDetailsSheetSaveFailure gives null on success.
        val failure = withContext(Dispatchers.IO) { entryDetailsSheetSaveFailure(app, entry, current) }
        savingState.value = false
        // On failure the sheet stays open with the message and the draft kept, so the user can
        // retry.
        if (failure == null) onSaved() else errorState.value = context.getString(R.string.word_detail_save_failed)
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
    // A placeholder lambda exists only when an id is given, and supporting text only when there is
    // an error, so the field reserves no room for them otherwise.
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
    // Limits are formatted for the default locale with grouping, so a limit of 5000 shows as 5,000
    // in English.
    val limit = error.limit
    return if (limit == null) {
        stringResource(error.message)
    } else {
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
    // The label and value are placed by the word_field format string rather than joined here.
    Text(
        stringResource(R.string.word_field, label, value),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** The passage the word was saved from, with the key word in bold. */
@Composable
fun WordPassage(text: String, keyWord: String) {
    // indexOf("") returns 0, so an empty key word is forced to -1 to show the plain text. Only the
    // first match is bolded: for text "abcab" and key "ab", at is 0, the first "ab" is bold and
    // "cab" follows plain.
    val at = if (keyWord.isEmpty()) -1 else text.indexOf(keyWord)
    Text(
        buildAnnotatedString {
            if (at < 0) append(text) else {
                append(text.substring(0, at))
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(keyWord) }
                // at + keyWord.length is at most text.length, so substring gives an empty tail
                // when the key word ends the text.
                append(text.substring(at + keyWord.length))
            }
        },
        style = MaterialTheme.typography.bodyMedium.copy(localeList = Japanese),
    )
}

@Composable
fun WordTranslation(translation: String) {
    Text(translation, style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun WordNotes(notes: String) {
    NotesText(notes)
}

/** The dictionary's own meaning, kept beside an edited explanation. */
@Composable
fun WordDictionaryMeaning(heading: String, reading: String?, glosses: List<String>) {
    // The third argument of DictionaryQuote is passed as null.
    DictionaryQuote(heading, reading, null, glosses)
}
