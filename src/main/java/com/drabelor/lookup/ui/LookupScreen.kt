package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.IncomingText
import com.drabelor.lookup.R
import com.drabelor.lookup.app
import com.drabelor.lookup.report.ReportSource
import com.drabelor.lookup.report.ReportSurface

/**
 * The Lookup tab: a field to type or paste Japanese into, with the recent lookups under it; or the
 * passage being looked up, its translation, and the dictionary results for the tapped word, whose
 * senses are saved to the chosen collection.
 */
@Composable
fun LookupScreen(
    state: LookupPageState,
    scrollToTop: ScrollToTopRequests,
    onOpenDictionarySettings: () -> Unit,
    onSearch: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val app = context.app
    val request = state.request
    val session = rememberLookupSession(
        request = request,
        onRequest = state::show,
        onTypedRequest = { state.lookUp(it, LookupCounting.SOURCE_TYPED) },
        onScanned = remember(state) { ScannedReference(state.counting) },
        collectionId = state.collectionId,
        onCollection = state::pickCollection,
        onSaved = {},
        image = state.image,
    )
    // The dictionary settings are in this window; other places open through the notebook's own intent.
    val onOpenNotebook: (MainTab, SettingsSection?) -> Unit = { tab, section ->
        if (tab == MainTab.Settings && section == SettingsSection.Dictionary) onOpenDictionarySettings()
        else context.startActivity(LookupActivity.notebookIntent(context, tab, section, null))
    }
    val translateByDefault by app.settings.translateByDefault.collectAsStateWithLifecycle()
    val closeOnSave by app.settings.closePopupOnSave.collectAsStateWithLifecycle()
    val report = rememberReportLookup(session, ReportSurface.LOOKUP_PAGE, { ReportSource(state.via) }, state.image)
    val picker = rememberImagePicker(LookupPopupPickImage(state::changeImage, session))
    val scanImage = rememberScanScreenshot()
    val addingTerm = remember { mutableStateOf(false) }
    val openedForResults = remember { mutableStateOf(false) }
    val tallest = remember { mutableStateOf(0.dp) }
    val folding = remember { mutableStateOf(false) }
    val editActions: @Composable (String) -> Unit = { text -> PassageEditActions(text, request, session) }
    val editor = LookupPopupEditor(session, state.focusPending, editActions)
    // The focus asked for by a new lookup is taken once.
    LaunchedEffect(state.focusPending) { state.focusPending = false }

    Column(modifier.fillMaxSize()) {
        CollectionRow(
            Modifier.padding(start = 8.dp, end = 4.dp),
            onOpenNotebook,
            {
                CollectionPicker(
                    collections = session.collections.orEmpty(),
                    currentId = state.collectionId,
                    onSelect = state::pickCollection,
                    onCreate = { name ->
                        runCatching { app.notebook.createCollection(name) }.fold(
                            { state.pickCollection(it.id); null },
                            { collectionError(context, it, R.string.collection_create_failed) },
                        )
                    },
                )
            },
            null, request, session, report, translateByDefault, app, closeOnSave, addingTerm,
        )
        if (request == null) {
            val recent = rememberLazyListState()
            ScrollToTopOn(scrollToTop, recent)
            val text = session.editedText.orEmpty()
            Column(Modifier.padding(start = 20.dp, end = 12.dp)) {
                editor(text, text.isNotBlank())
                LookupPopupMessageText(session)()
                EmptyPopupActionsIfNoRequest(
                    request,
                    {
                        context.clipboardText()?.let(IncomingText::clean)?.let {
                            state.lookUp(LookupActivity.requestFor(it), LookupCounting.SOURCE_CLIPBOARD)
                        }
                    },
                    null,
                )()
                if (session.info == null && !session.status.loading) {
                    Text(
                        stringResource(R.string.lookup_no_dictionary),
                        modifier = Modifier.padding(top = 12.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    TextButton(onClick = onOpenDictionarySettings) { Text(stringResource(R.string.settings_dictionary_title)) }
                }
            }
            val entries by app.lookupHistory.entries.collectAsStateWithLifecycle()
            val collections = session.collections.orEmpty()
            var clearing by rememberSaveable { mutableStateOf(false) }
            RecentLookups(
                entries = entries,
                state = recent,
                collectionName = { id ->
                    collections.firstOrNull { it.id == id }?.let { collectionName(context, it) }
                        ?: context.getString(R.string.inbox)
                },
                onOpen = { entry -> state.reopen(entry, collections.any { it.id == entry.collectionId }) },
                onPin = { entry, pinned -> app.lookupHistory.setPinned(entry.key, pinned) },
                onRemove = { entry -> app.lookupHistory.remove(entry.key) },
                onClear = { clearing = true },
                modifier = Modifier.weight(1f),
            )
            if (clearing) ClearLookupHistoryDialog(onConfirm = app.lookupHistory::clear, onDismiss = { clearing = false })
        } else {
            val results = rememberLazyListState()
            ScrollToTopOn(scrollToTop, results)
            val clipboard = LocalClipboardManager.current
            val passageText: @Composable (LookupRequest, Modifier) -> Unit = { shown, passageModifier ->
                PassageText(
                    passage = shown.passage,
                    wordSpan = session.wordSpan,
                    onWordTap = { index ->
                        session.message = null
                        // A second tap on the looked-up word clears it.
                        state.show(
                            if (session.wordSpan?.contains(index) == true) shown.copy(start = null, end = null)
                            else shown.copy(start = index, end = null),
                        )
                    },
                    onSpanDrag = { start, end -> state.show(shown.copy(start = start, end = end)) },
                    modifier = passageModifier,
                )
            }
            Box(Modifier.weight(1f)) {
                LazyColumn(state = results, contentPadding = PaddingValues(start = 20.dp, end = 12.dp, bottom = 96.dp)) {
                    item(key = "passage") {
                        Column {
                            val draft = session.editedText
                            PassageHeader(
                                null, draft, editActions, request, session, clipboard, picker,
                                { state.clear(true) }, openedForResults, tallest,
                            )
                            attachedImage(state.image, picker, state::changeImage, session, scanImage)
                            if (draft != null) {
                                editor(draft, false)
                            } else {
                                RequestPassageText(passageText, request)()
                                PassageActions(session, false, tallest, folding) { session.toggleExplain() }
                                if (session.translationShown) LookupTranslationText(session, app, onOpenNotebook, request, true)
                            }
                            LookupPopupMessageText(session)()
                        }
                    }
                    lookupResults(session, false, onOpenNotebook, onSearch)
                }
                ResultsPill(session, results, Modifier.align(Alignment.BottomCenter), false)
            }
        }
    }
}
