/*
 * Shows one collection's terms as a list under an editable title, and edits single terms in a
 * bottom sheet. CollectionTermsScreen reads the terms and the title through rememberNotebookQuery,
 * sorts the terms by updatedAt, and holds title edits in local state until the user presses Done
 * or the screen leaves, when saveTitleFailure writes them on the IO dispatcher. Tapping a row or
 * an add button sets state that opens TermEditorSheet. The sheet builds a Term from its fields and
 * passes it to saveTermFailure or deleteTermFailure, and it closes only when that call returns
 * null. TermField and CollectionTitleHeader reject input past the TermLimits lengths; a failed
 * title save shows a snackbar, and a failed term save or delete shows error text inside the sheet.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabelor.lookup.R
import com.drabelor.lookup.app
import com.drabelor.lookup.notebook.Collection
import com.drabelor.lookup.notebook.Term
import com.drabelor.lookup.notebook.TermLimits
import com.drabelor.lookup.notebook.newId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CollectionTermsScreen(
    collection: Collection,
    snackbar: SnackbarHostState,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val application = context.app
    val database = application.notebook
    // Both queries are keyed by collection.id, so opening another collection restarts them. The
    // title query's value can be null, and the effect below waits until it is not.
    val termsState = rememberNotebookQuery(database, emptyList<Term>(), collection.id) {
        listTerms(collection.id)
    }
    val titleState = rememberNotebookQuery(database, null, collection.id) {
        collectionTitle(collection.id)
    }
    // Sorts by updatedAt in descending order. Keying remember on the query value re-sorts only
    // when a new list arrives, not on every keystroke in the title field.
    val terms = remember(termsState.value) { termsState.value.sortedByDescending { it.updatedAt } }
    // These are keyed by collection.id, so they survive configuration changes but reset for
    // another collection. lastSavedTitle is the baseline that saveTitle compares against, and
    // hasLoadedTitle blocks any save until that baseline comes from the database.
    var title by rememberSaveable(collection.id) { mutableStateOf("") }
    var lastSavedTitle by rememberSaveable(collection.id) { mutableStateOf("") }
    var hasLoadedTitle by rememberSaveable(collection.id) { mutableStateOf(false) }
    // Takes the stored title once, keeping any text the user has already typed.
    LaunchedEffect(titleState.value) {
        val storedTitle = titleState.value ?: return@LaunchedEffect
        // Runs at most once per collection. Suppose the user types "Verbs" before the stored title
        // "Words" arrives: the field keeps "Verbs", and lastSavedTitle becomes "Words", so a later
        // save still sees a change.
        if (!hasLoadedTitle) {
            if (title.isEmpty()) {
                title = storedTitle
            }
            lastSavedTitle = storedTitle
            hasLoadedTitle = true
        }
    }
    // These are plain remember, not saveable, so an open editor closes after a configuration
    // change.
    var selectedTerm by remember { mutableStateOf<Term?>(null) }
    var showEditor by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // onDispose below captures this State rather than the title value itself, so it reads the
    // latest typed text and not the text that existed when the effect started.
    val currentTitle by key(collection.id) { rememberUpdatedState(title) }

    // Called from Done with updateCurrent true, and from disposal with updateCurrent false,
    // because after disposal there is no screen state worth updating.
    fun saveTitle(newTitle: String, updateCurrent: Boolean) {
        if (!hasLoadedTitle) return
        val normalized = newTitle.trim()
        // Both sides are trimmed, so "Words " against a saved "Words" writes nothing. An unchanged
        // title never reaches the database.
        if (normalized == lastSavedTitle.trim()) return
        // This runs on the application's scope, not on a composition scope. A scope from
        // rememberCoroutineScope is cancelled when the screen leaves, and that is exactly when the
        // disposal save starts.
        application.scope.launch(Dispatchers.Main) {
            val error = withContext(Dispatchers.IO) {
                // A non-null result from saveTitleFailure counts as failure.
                saveTitleFailure(application, collection, normalized)
            }
            if (error == null) {
                if (updateCurrent) {
                    // On success the field shows the trimmed text, and it becomes the new baseline
                    // for the next comparison.
                    lastSavedTitle = normalized
                    title = normalized
                }
            } else {
                snackbar.showSnackbar(context.getString(R.string.term_title_save_failed))
            }
        }
    }

    // Saves a pending title edit when the screen leaves the composition.
    DisposableEffect(collection.id) {
        // Also fires when collection.id changes, so a pending title edit is written before the
        // screen switches collections.
        onDispose {
            saveTitle(currentTitle, updateCurrent = false)
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 96.dp)
        ) {
            item {
                CollectionTitleHeader(
                    value = title,
                    onValueChange = { title = it },
                    onDone = {
                        saveTitle(title, updateCurrent = true)
                        focusManager.clearFocus()
                    },
                    termCount = terms.size
                )
            }
            // An empty list shows its own add button, which is why the floating button below
            // requires terms.isNotEmpty().
            if (terms.isEmpty()) {
                item { EmptyTerms(onAddClick = { showEditor = true }) }
            } else {
                // Keying by term.id keeps each row's identity when a save moves a term to the top
                // of the sorted list.
                itemsIndexed(terms, key = { _, term -> term.id }) { index, term ->
                    Column {
                        TermRow(term, onClick = { selectedTerm = term })
                        // Dividers go only between rows. With three terms, indices 0 and 1 get a
                        // divider and index 2 does not.
                        if (index < terms.lastIndex) HorizontalDivider()
                    }
                }
            }
        }
        // The floating button disappears once terms.size reaches TermLimits.PER_COLLECTION, so no
        // add is offered at the limit. The empty-state button, however, is not checked against it.
        if (terms.isNotEmpty() && terms.size < TermLimits.PER_COLLECTION) {
            ExtendedFloatingActionButton(
                onClick = { showEditor = true },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                text = { Text(stringResource(R.string.term_add)) },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
            )
        }
    }

    // With showEditor set and selectedTerm null, the sheet opens in add mode; with a selected row
    // it edits that term. onDismiss clears both flags, so the next open starts clean.
    if (showEditor || selectedTerm != null) {
        TermEditorSheet(collection = collection, term = selectedTerm, onDismiss = {
            showEditor = false
            selectedTerm = null
        })
    }
}

@Composable
fun EmptyTerms(onAddClick: () -> Unit, modifier: Modifier = Modifier) {
    // Placed as a single LazyColumn item under the title header. It shows an icon in a 72 dp
    // circle, a heading, an explanation and an add button that calls onAddClick.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.AutoMirrored.Filled.List,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
        Text(
            stringResource(R.string.terms_empty_title),
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            stringResource(R.string.terms_empty_text),
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
        Button(onClick = onAddClick, modifier = Modifier.padding(top = 16.dp)) {
            Text(stringResource(R.string.term_add))
        }
    }
}

@Composable
fun TermRow(term: Term, onClick: () -> Unit) {
    // The label names the term, so accessibility services announce which term a tap will edit.
    val editDescription = stringResource(R.string.term_edit_description, term.text)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = editDescription, onClick = { onClick() })
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    term.text,
                    modifier = Modifier.alignByBaseline(),
                    fontSize = japaneseSize(18.sp),
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = japaneseStyle(MaterialTheme.typography.bodyLarge)
                )
                // The written form appears only when it is non-blank. It shares the text baseline
                // with the main term so the two differently sized texts line up.
                term.written?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        modifier = Modifier
                            .alignByBaseline()
                            .padding(start = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = japaneseStyle(MaterialTheme.typography.bodyMedium)
                    )
                }
            }
            // Blank strings count as absent here. The second line is drawn only when at least one
            // of translation and note has content.
            val translation = term.translation?.takeIf { it.isNotBlank() }
            val note = term.note?.takeIf { it.isNotBlank() }
            if (translation != null || note != null) {
                Row(
                    modifier = Modifier.padding(top = 1.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (translation != null) {
                        Text(
                            stringResource(R.string.term_translation_arrow, translation),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1
                        )
                    }
                    // The dot separator appears only between two present values, never at either
                    // end.
                    if (translation != null && note != null) {
                        Text(
                            stringResource(R.string.separator_dot),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    if (note != null) {
                        // The note takes the remaining width and ellipsizes. The translation has
                        // maxLines 1 but no weight, so a long translation can push the note out of
                        // view.
                        Text(
                            note,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TermEditorSheet(
    collection: Collection,
    term: Term?,
    initialName: String = "",
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val application = context.app
    val database = application.notebook
    // Queries the collection's terms again, here only to check for duplicate names.
    val termsState = rememberNotebookQuery(database, emptyList<Term>(), collection.id) {
        listTerms(collection.id)
    }
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The field states are keyed by term?.id, so editing a different term reloads them.
    // initialName is cut to TermLimits.TEXT, because TermField only checks the length of edits and
    // would otherwise accept a starting value longer than the limit.
    var name by rememberSaveable(term?.id) { mutableStateOf(term?.text ?: initialName.take(TermLimits.TEXT)) }
    var written by rememberSaveable(term?.id) { mutableStateOf(term?.written ?: "") }
    var translation by rememberSaveable(term?.id) { mutableStateOf(term?.translation ?: "") }
    var note by rememberSaveable(term?.id) { mutableStateOf(term?.note ?: "") }
    var saveError by rememberSaveable(term?.id) { mutableStateOf<String?>(null) }
    var confirmingDelete by rememberSaveable { mutableStateOf(false) }
    // Compares trimmed text and skips the term being edited, so renaming "neko" to "neko " does
    // not flag it. Adding " neko " beside an existing "neko" does. This only shows a warning; Save
    // stays enabled.
    val duplicate = name.isNotBlank() && termsState.value.any {
        it.id != term?.id && it.text.trim() == name.trim()
    }
    fun save() {
        // Repeats the Save button's enabled check, so a blank name never builds a Term.
        if (name.isBlank()) return
        saveError = null
        // Reuses the existing id when editing and draws a new one from newId when adding. Optional
        // fields are trimmed, and blanks become null, so "  " is stored as no value. Edits carry
        // the term's existing createdAt and updatedAt values through.
        val value = Term(
            id = term?.id ?: newId(),
            collectionId = collection.id,
            text = name.trim(),
            written = written.trim().ifEmpty { null },
            translation = translation.trim().ifEmpty { null },
            note = note.trim().ifEmpty { null },
            createdAt = term?.createdAt.orEmpty(),
            updatedAt = term?.updatedAt.orEmpty()
        )
        // This scope comes from rememberCoroutineScope, so the work is cancelled if the sheet
        // leaves the composition. The sheet closes only on success; on failure it stays open with
        // the typed values and shows an error.
        scope.launch {
            val error = withContext(Dispatchers.IO) {
                saveTermFailure(application, value)
            }
            if (error == null) {
                onDismiss()
            } else {
                saveError = context.getString(R.string.term_save_failed)
            }
        }
    }
    fun delete() {
        if (term == null) return
        // The confirmation dialog closes before the delete starts. A failure reuses the saveError
        // slot, so the message appears inside the sheet.
        confirmingDelete = false
        scope.launch {
            val error = withContext(Dispatchers.IO) {
                deleteTermFailure(application, term)
            }
            if (error == null) {
                onDismiss()
            } else {
                saveError = context.getString(R.string.term_delete_failed)
            }
        }
    }
    // skipPartiallyExpanded opens the sheet at full height. The vertical scroll keeps the lower
    // fields and buttons reachable when the keyboard takes up space.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Text(
                stringResource(if (term == null) R.string.term_add else R.string.term_edit),
                style = MaterialTheme.typography.titleLarge
            )
            // The duplicate warning replaces the required hint and turns the field red, but it
            // blocks nothing.
            TermField(
                name,
                { name = it },
                stringResource(R.string.term_field),
                TermLimits.TEXT,
                stringResource(R.string.term_required),
                warning = if (duplicate) stringResource(R.string.term_duplicate) else null
            )
            TermField(
                written,
                { written = it },
                stringResource(R.string.term_written_field),
                TermLimits.WRITTEN,
                stringResource(R.string.term_optional_short)
            )
            TermField(
                translation,
                { translation = it },
                stringResource(R.string.term_translation),
                TermLimits.TRANSLATION,
                stringResource(R.string.term_optional)
            )
            // The note field starts three lines tall and grows to five, after which it scrolls;
            // TermField gives multi-line fields a maximum of five lines.
            TermField(
                note,
                { note = it },
                stringResource(R.string.term_note),
                TermLimits.NOTE,
                stringResource(R.string.term_optional),
                singleLine = false,
                minLines = 3
            )
            saveError?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
            ) {
                // Delete is offered only for an existing term. The Spacer pushes Cancel and Save
                // to the end whether or not Delete is present.
                if (term != null) {
                    TextButton(onClick = { confirmingDelete = true }) {
                        Text(
                            stringResource(R.string.term_delete),
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
                Button(onClick = ::save, enabled = name.isNotBlank()) {
                    Text(stringResource(R.string.action_save))
                }
            }
        }
    }
    // Also checks that term is non-null, so the dialog cannot open in add mode. Its confirm button
    // calls delete, which returns at once without a term.
    if (confirmingDelete && term != null) {
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            title = { Text(stringResource(R.string.term_delete_title)) },
            text = { Text(stringResource(R.string.term_delete_text, term.text)) },
            confirmButton = {
                TextButton(
                    onClick = ::delete,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) {
                    Text(stringResource(R.string.term_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmingDelete = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            }
        )
    }
}

@Composable
private fun TermField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    maximumLength: Int,
    supporting: String,
    warning: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1
) {
    OutlinedTextField(
        value = value,
        onValueChange = { if (it.length <= maximumLength) onValueChange(it) },
        label = { Text(label) },
        isError = warning != null,
        supportingText = {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The warning, when present, takes the place of the supporting hint. The character
                // count on the right stays visible in both cases.
                Text(
                    text = warning ?: supporting,
                    modifier = Modifier.weight(1f),
                    color = if (warning != null) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
                Text("${value.length} / $maximumLength")
            }
        },
        singleLine = singleLine,
        minLines = minLines,
        maxLines = if (singleLine) 1 else 5,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
    )
}

/** The collection's editable title over its terms, with how many terms it holds out of the limit. */
@Composable
private fun CollectionTitleHeader(value: String, onValueChange: (String) -> Unit, onDone: () -> Unit, termCount: Int) {
    // Uses the same whole-edit length filter, capped at TermLimits.TITLE. The Done key calls
    // onDone, which in CollectionTermsScreen saves the title and clears focus.
    OutlinedTextField(
        value = value,
        onValueChange = { if (it.length <= TermLimits.TITLE) onValueChange(it) },
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        label = { Text(stringResource(R.string.term_title_field)) },
        supportingText = { Text(stringResource(R.string.term_count, termCount, TermLimits.PER_COLLECTION)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}
