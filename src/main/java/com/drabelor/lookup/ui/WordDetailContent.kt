/*
 * Renders the Word detail body by choosing, on each composition, between the read-only WordView
 * and the editable LookupUpdatePage. The caller owns all the mutable state (editing, draft,
 * saving, discarding, leaving) and shares it with the helpers invoked from the callbacks. Save,
 * save-copy and navigation actions pass that shared state to update, saveCopy and stopEditing
 * rather than changing it here.
 */
package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.notebook.Collection
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntryDraft
import kotlinx.coroutines.CoroutineScope

/**
 * Composes the screen body for the Word detail — the read-only view, or the editable draft while
 * editing.
 */
internal class WordDetailContent(
    private val entry: Entry?,
    private val editing: MutableState<Boolean>,
    private val draft: MutableState<EntryDraft?>,
    private val scope: CoroutineScope,
    private val app: NotebookApplication,
    private val context: Context,
    private val discarding: MutableState<Boolean>,
    private val onLookUpPassage: (context: String, collectionId: String, screenshot: String?) -> Unit,
    private val onOpenNotebook: (sheet: MainTab, section: SettingsSection?) -> Unit,
    private val saving: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val leaving: MutableState<(() -> Unit)?>,
    private val collections: State<List<Collection>>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // With no entry loaded, nothing is composed for the body.
        val entryValue = entry ?: return
        // Read once, so the null check and the page below use the same draft within this
        // composition.
        val editingDraft = draft.value
        // The read-only view is also the fallback when editing is on but no draft exists, e.g.
        // editing=true with draft=null still shows WordView.
        if (!editing.value || editingDraft == null) {
            WordView(
                entry = entryValue,
                collection = collections.value.find { it.id == entryValue.collectionId },
                onLookUpAgain = {
                    lookUpAgain(entryValue, draft, editing)
                },
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize(),
            )
        } else {
            // Changes from the page are dropped once editing has been switched off, so a late
            // change can't write into draft after editing ends.
            LookupUpdatePage(
                entryValue,
                editingDraft,
                { updated -> if (editing.value) draft.value = updated },
                {
                    update(entryValue, scope, draft, saving, editing, app, snackbar, context)
                },
                {
                    saveCopy(entryValue, scope, draft, saving, app, snackbar, context, editing)
                },
                saving.value,
                {
                    // Navigation away from the editor is handed to stopEditing as a continuation
                    // instead of running directly.
                    stopEditing(entryValue, draft, leaving, discarding, editing) {
                        // The lookup uses the stored entry's text, collection and screenshot, not
                        // the draft's values.
                        onLookUpPassage(entryValue.text, entryValue.collectionId, entryValue.screenshot)
                    }
                },
                { tab, section ->
                    stopEditing(entryValue, draft, leaving, discarding, editing) { onOpenNotebook(tab, section) }
                },
                Modifier
                    .padding(padding)
                    .consumeWindowInsets(padding)
                    .fillMaxSize(),
            )
        }
    }
}
