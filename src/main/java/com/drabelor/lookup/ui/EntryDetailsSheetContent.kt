/*
 * Builds the edit sheet for one notebook entry as a scrolling Compose column with a collection
 * picker, three text areas, a screenshot field, a hint, an optional error line and a cancel/save
 * row. The class keeps a fixed snapshot of the draft and writes every edit into draftState as a
 * fresh copy, so changes show only once the sheet is rebuilt from that state. Saving and closing
 * go to save and close, which are given the savingState, errorState and confirmingDiscardState
 * holders that the button row reads. Swapping a screenshot releases the previous image when it was
 * never saved with the entry.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.EntryDraft
import com.drabelor.lookup.notebook.FieldError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every callback copies the draft held here. Two edits made against one instance would each start
 * from the same snapshot, and the later one would drop the earlier change, so the sheet must be
 * rebuilt from draftState between edits.
 */
internal class EntryDetailsSheetContent(
    private val entry: com.drabelor.lookup.notebook.Entry,
    private val collections: List<com.drabelor.lookup.notebook.Collection>,
    private val draft: EntryDraft,
    private val draftState: MutableState<EntryDraft?>,
    private val scope: CoroutineScope,
    private val application: NotebookApplication,
    private val errors: Map<com.drabelor.lookup.notebook.EditField, FieldError>,
    private val errorState: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val onSaved: () -> Unit,
    private val context: android.content.Context,
    private val savingState: MutableState<Boolean>,
    private val confirmingDiscardState: MutableState<Boolean>,
) {
    /**
     * The inner Column applies verticalScroll before imePadding, so the padded content scrolls
     * inside the space left above the keyboard.
     */
    @Composable
    fun ColumnScope.invoke() {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .imePadding()
                    .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.detail_details_title),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(top = 8.dp),
            )
            Text(
                entry.label,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 2.dp),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.word_collection),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            // onCreate starts the collection save on scope and returns null at once, so the picker
            // gets no id back; any change to the draft arrives later through the draftState passed
            // to entryDetailsSheetSaveCollection. The negative offset moves the picker 12dp to the
            // left.
            CollectionPicker(
                collections = collections,
                currentId = draft.collectionId,
                onSelect = { id ->
                    draftState.value = draft.copy(collectionId = id)
                },
                onCreate = { name ->
                    scope.launch { entryDetailsSheetSaveCollection(application, name, draft, draftState) }
                    null
                },
                modifier = Modifier.offset(x = (-12).dp),
            )
            // Each TextArea takes its value, a setter that copies one field into the draft, a
            // label resource, an optional hint (the translation area passes null) and that field's
            // error, which is null when errors has no key for the field.
            TextArea(draft.notes, { draftState.value = draft.copy(notes = it) }, R.string.word_notes, R.string.detail_edit_notes_hint, errors[com.drabelor.lookup.notebook.EditField.NOTES])
            TextArea(draft.translation, { draftState.value = draft.copy(translation = it) }, R.string.word_translation, null, errors[com.drabelor.lookup.notebook.EditField.TRANSLATION])
            TextArea(draft.sourceReference, { draftState.value = draft.copy(sourceReference = it) }, R.string.detail_edit_source_reference, R.string.detail_edit_source_reference_hint, errors[com.drabelor.lookup.notebook.EditField.SOURCE_REFERENCE])
            Column(modifier = Modifier.padding(top = 12.dp)) {
                // For example, if the entry was saved with screenshot A and the draft now holds B,
                // the paths differ and the mark is null; picking A again brings the stored mark
                // back.
                ImageField(
                    path = draft.screenshot,
                    // The stored mark only belongs to the entry's original screenshot.
                    mark = if (draft.screenshot == entry.screenshot) entry.screenshotMark else null,
                    onChange = { update ->
                        pickScreenshot(draft, entry, application, draftState, update)
                    },
                )
            }
            Text(
                stringResource(R.string.detail_details_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 12.dp),
            )
            // The error line appears only while errorState holds a message; setting it back to
            // null removes the line.
            errorState.value?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner shows only while savingState is true. The weighted spacer after it
                // keeps both buttons at the right edge whether or not the spinner is there.
                if (savingState.value) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                }
                Spacer(Modifier.weight(1f))
                // close also receives confirmingDiscardState, so cancelling can ask for a discard
                // confirmation instead of dismissing at once.
                TextButton(onClick = { close(draft, entry, onDismiss, confirmingDiscardState) }) { discardButtonText() }
                // Save stays disabled while a save is running or while any field has an error,
                // since one entry in errors is enough.
                Button(
                    onClick = {
                        save(
                            errors = errors,
                            current = draft,
                            entry = entry,
                            onDismiss = onDismiss,
                            scope = scope,
                            savingState = savingState,
                            errorState = errorState,
                            app = application,
                            onSaved = onSaved,
                            context = context,
                        )
                    },
                    enabled = !savingState.value && errors.isEmpty(),
                    modifier = Modifier.padding(start = 8.dp),
                ) { saveButtonText() }
            }
        }
    }

    // Releases the replaced screenshot unless it is the one saved with the entry.
    private fun pickScreenshot(
        draft: EntryDraft,
        entry: com.drabelor.lookup.notebook.Entry,
        application: NotebookApplication,
        draftState: MutableState<EntryDraft?>,
        update: String?,
    ) {
        // Example: the entry was saved with A and the draft holds A; picking B keeps A, because it
        // still belongs to the entry. Picking C next releases B, and clearing the field with null
        // would release C the same way.
        val old = draft.screenshot
        draftState.value = draft.copy(screenshot = update)
        if (old != null && old != entry.screenshot) application.releaseScreenshot(old)
    }
}

/**
 * The RowScope receiver means this label can only be placed inside a Row.
 */
@Composable
private fun RowScope.discardButtonText() = Text(stringResource(R.string.action_cancel))

/**
 * The save label also needs a RowScope and reads its text from the string resources.
 */
@Composable
private fun RowScope.saveButtonText() = Text(stringResource(R.string.action_save))
