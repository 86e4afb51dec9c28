package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntryDraft

/**
 * The word detail's lookup page: [entry]'s passage looked up again in a session editing [draft], on
 * the result cards the Lookup tab and the popup use, so a tapped sense or an applied explanation
 * changes the draft through [onDraft]; Update and Save as copy below.
 */
@Composable
fun LookupUpdatePage(
    entry: Entry,
    draft: EntryDraft,
    onDraft: (EntryDraft) -> Unit,
    onUpdate: () -> Unit,
    onSaveCopy: () -> Unit,
    saving: Boolean,
    onLookUpPassage: () -> Unit,
    onOpenNotebook: (MainTab, SettingsSection?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The page opens on the draft's word; taps on the passage look up others.
    val request = remember(entry.id) { mutableStateOf(LookupRequest(entry.text, draft.selectionStart, draft.selectionEnd)) }
    val session = rememberLookupSession(
        request = request.value,
        onRequest = { request.value = it },
        onTypedRequest = { request.value = it },
        onScanned = { _, _ -> },
        collectionId = entry.collectionId,
        onCollection = {},
        onSaved = {},
        // Remembered, so the session sees a new editing only when the draft changes.
        editing = remember(entry, draft, onDraft) { EntryEditing(entry, draft, onDraft) },
    )
    Column(modifier) {
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(start = 20.dp, end = 12.dp, bottom = 16.dp)) {
            item(key = "passage") { LookupUpdatePageItemContent(session, onLookUpPassage, request, onOpenNotebook, entry)(this) }
            // While editing, the cards show no word counts, so there is no word list to open.
            lookupResults(session, false, onOpenNotebook) {}
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            TextButton(onClick = onSaveCopy, enabled = !saving) { Text(stringResource(R.string.word_detail_save_copy)) }
            Button(onClick = onUpdate, enabled = !saving) { DetailUpdateText() }
        }
    }
}

/** The passage with the draft's word marked (a tap or drag looks up another), its actions, translation and message. */
@Composable
fun PassageAndTranslation(
    session: LookupSession,
    request: LookupRequest,
    onRequestChange: (LookupRequest) -> Unit,
    onOpenNotebook: (MainTab, SettingsSection?) -> Unit,
) {
    val tallest = remember { mutableStateOf(0.dp) }
    val folding = remember { mutableStateOf(false) }
    PassageText(
        passage = request.passage,
        wordSpan = session.draftSpan,
        onWordTap = { index ->
            session.message = null
            onRequestChange(request.copy(start = index, end = null))
        },
        onSpanDrag = { start, end -> onRequestChange(request.copy(start = start, end = end)) },
        modifier = Modifier.padding(end = 8.dp),
    )
    PassageActions(session, false, tallest, folding) { session.toggleExplain() }
    if (session.translationShown) LookupTranslationText(session, session.app, onOpenNotebook, request, true)
    LookupPopupMessageText(session)()
}

/** What [entry] means now, as stored, above the senses that may take its place. */
@Composable
fun NowMeaning(entry: Entry) {
    Column(Modifier.padding(top = 12.dp)) {
        Section(stringResource(R.string.lookup_update_now_meaning)) {
            Text(entry.explanation, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
