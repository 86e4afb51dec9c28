package com.drabelor.lookup.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.R
import com.drabelor.lookup.account.AccountApiException
import com.drabelor.lookup.account.AccountErrorKind
import com.drabelor.lookup.account.PageKind
import com.drabelor.lookup.app
import com.drabelor.lookup.history.HistoryPage
import com.drabelor.lookup.notebook.Collection
import com.drabelor.lookup.notebook.collectionVocabulary
import com.drabelor.lookup.report.failureCode
import com.drabelor.lookup.translation.PageLines
import com.drabelor.lookup.translation.TranslationTerms
import com.drabelor.lookup.translation.forPassage
import com.drabelor.lookup.translation.passageAround
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** The clipboard's text, or null when there is none. */
fun Context.clipboardText(): String? {
	val clip = getSystemService(ClipboardManager::class.java)?.primaryClip ?: return null
	if (clip.itemCount == 0) return null
	// Only the first item is read; coercion may give null.
	return clip.getItemAt(0).coerceToText(this)?.toString()
}

/** Whether the clipboard holds text. */
fun Context.hasClipboardText(): Boolean =
	getSystemService(ClipboardManager::class.java)?.primaryClipDescription?.hasMimeType("text/*") == true

/** When the clipboard's text was copied, or null when that is unknown or the clipboard holds no text. */
fun Context.copiedTextAt(): Long? {
	val clipboard = getSystemService(ClipboardManager::class.java) ?: return null
	val description = clipboard.primaryClipDescription ?: return null
	if (!description.hasMimeType("text/*")) return null
	// A timestamp of zero or less counts as unknown.
	return description.timestamp.takeIf { it > 0 }
}

/** Whether copied text may be looked up at once: it is fresh and not one we already looked up. */
fun lookUpCopiedAtOnce(copiedAt: Long?, now: Long, lastLookedUp: Long?): Boolean =
	copiedAt != null && copiedAt != lastLookedUp && now - copiedAt in 0..COPIED_FRESH_MILLIS

/** How fresh a copy must be to be looked up at once. */
const val COPIED_FRESH_MILLIS = 60_000L

/** Notebook writes, one at a time. */
internal val notebookWrites = Dispatchers.IO.limitedParallelism(1)

/** How long to wait for the persisted collection before acting without it. */
private const val COLLECTION_WAIT_MILLIS = 2_000L

/**
 * The lookup state for a passage: the dictionary scan, the passage translation, the word explanation
 * and the history records.
 */
@Composable
fun rememberLookupSession(
	request: LookupRequest?,
	onRequest: (LookupRequest) -> Unit,
	onTypedRequest: (LookupRequest) -> Unit,
	onScanned: (LookupRequest, Boolean) -> Unit,
	collectionId: String?,
	onCollection: (String) -> Unit,
	onSaved: (Collection) -> Unit,
	editing: EntryEditing? = null,
	image: String? = null,
	pageLines: PageLines? = null,
	pageTranslation: PageTranslation? = null,
	pageTranslationShown: Boolean? = null,
	onPageTranslationShown: (Boolean) -> Unit = {},
	page: HistoryPage? = null,
): LookupSession {
	val context = LocalContext.current
	val app = context.app
	val dictionaryStatus = app.dictionary.status.collectAsStateWithLifecycle()
	val language = app.settings.glossLanguage.collectAsStateWithLifecycle()
	val currentCollectionId by app.settings.currentCollectionId.collectAsStateWithLifecycle()
	// A collection passed by the caller wins over the one in the settings.
	val chosenCollectionId = collectionId ?: currentCollectionId
	val collections = rememberNotebookQuery(app.notebook, emptyList()) { listCollections() }
	// The chosen collection, else the inbox.
	val collection = collections.value.firstOrNull { it.id == chosenCollectionId }
		?: collections.value.firstOrNull { it.id == "inbox" }
	// A collection given by the caller is changed through the caller, otherwise through the settings.
	val pickCollection: (String) -> Unit = if (collectionId != null) {
		onCollection
	} else {
		val settings = app.settings
		remember(settings) { settings::setCurrentCollectionId }
	}
	val translationTarget = app.settings.translationLanguage.collectAsStateWithLifecycle()
	val translateByDefault by app.settings.translateByDefault.collectAsStateWithLifecycle()
	val aiLevel by app.settings.aiLevel.collectAsStateWithLifecycle()
	val accountStatus = app.account.status.collectAsStateWithLifecycle()
	// The scan and the passage it was made for are kept apart, so an old scan is hidden until the
	// new one finishes.
	val scanned = remember { mutableStateOf<ScanState>(ScanState.Idle) }
	val scannedPassage = remember { mutableStateOf<String?>(null) }
	// A scan only counts for the passage it was made for.
	val scan = rememberUpdatedState(
		if (request?.start != null && request.passage == scannedPassage.value) scanned.value else ScanState.Idle,
	)
	val scanResult = (scan.value as? ScanState.Found)?.result
	val wordSpan = when (val state = scan.value) {
		is ScanState.Found -> state.result.start until state.result.end
		is ScanState.NotFound -> state.start until state.end
		ScanState.Idle -> null
	}
	val existing = rememberNotebookQuery(app.notebook, emptyMap(), scanResult) {
		scanResult?.let { result ->
			countEntriesForWords(result.entries.map { it.headword } + result.surface)
		} ?: emptyMap()
	}
	val saved = rememberNotebookQuery(app.notebook, SavedLookups.EMPTY, request?.passage) {
		request?.passage?.let { SavedLookups.fromEntries(entriesForPassage(it)) } ?: SavedLookups.EMPTY
	}
	val updating = editing != null
	// A new page drops the kept passage states.
	val passages = remember(page) { mutableMapOf<String, PassageState>() }
	// Keyed by passage only: editing, the page settings and translateByDefault are read when the
	// passage first appears.
	val passage = remember(request?.passage) {
		fun fresh(): PassageState {
			if (editing == null) {
				// A hidden page translation starts the passage hidden too.
				return PassageState(if (pageTranslation != null && pageTranslationShown == false) false else translateByDefault)
			}
			val translation = editing.draft.translation.takeIf { it.isNotBlank() }
			return PassageState(false, translation?.let { PassageTranslation.Done(it) } ?: PassageTranslation.None)
		}
		val text = request?.passage
		// On a page, each passage keeps its state while the user moves between them.
		if (page != null && editing == null && text != null) {
			// Returning to a passage on the same page restores its translation state.
			passages.getOrPut(text) { fresh() }
		} else {
			fresh()
		}
	}
	// A new passage or word span starts a fresh explanation.
	val word = remember(request?.passage, wordSpan) { WordState() }
	val restoredSelection = rememberSaveable { mutableStateOf<String?>(null) }
	// The session is created once and reads current values only through these holders.
	val requestState = rememberUpdatedState(request)
	val onRequestState = rememberUpdatedState(onRequest)
	val onTypedRequestState = rememberUpdatedState(onTypedRequest)
	val collectionState = rememberUpdatedState(collection)
	val pickCollectionState = rememberUpdatedState(pickCollection)
	val onSavedState = rememberUpdatedState(onSaved)
	val passageState = rememberUpdatedState(passage)
	val savedState = rememberUpdatedState(saved.value)
	val wordState = rememberUpdatedState(word)
	val editingState = rememberUpdatedState(editing)
	val imageState = rememberUpdatedState(image)
	val pageLinesState = rememberUpdatedState(pageLines)
	val pageSourceState = rememberUpdatedState(sourceKindOf(PageKind.of(page?.kind)))
	val pageTranslationShownState = rememberUpdatedState(pageTranslationShown)
	// Page-translation visibility is reported only when a page translation exists.
	val onPageTranslationShownState = rememberUpdatedState<(Boolean) -> Unit> { shown ->
		if (pageTranslation != null) onPageTranslationShown(shown)
	}
	// Remembered without keys; later changes reach it only through the State values passed in.
	val session = remember {
		LookupSession(
			app,
			context,
			requestState,
			onRequestState,
			onTypedRequestState,
			dictionaryStatus,
			language,
			translationTarget,
			accountStatus,
			collections,
			collectionState,
			pickCollectionState,
			onSavedState,
			existing,
			scan,
			passageState,
			savedState,
			wordState,
			restoredSelection,
			editingState,
			imageState,
			pageSourceState,
			onPageTranslationShownState,
		)
	}

	/** The collection's terms for a passage, null without a collection, a vocabulary or any matching term. */
	suspend fun termsFor(collectionId: String?, passage: String, context: List<String>): TranslationTerms? {
		if (collectionId == null) return null
		val vocabulary = withContext(Dispatchers.IO) { app.notebook.collectionVocabulary(collectionId) } ?: return null
		return vocabulary.forPassage(passage, context).takeUnless { it.isEmpty() }
	}

	LaunchedEffect(saved.value) { session.reconcileSaved() }
	// The dictionary info is a key so the scan reruns once a dictionary opens.
	val info = dictionaryStatus.value.info
	LaunchedEffect(request, language.value, info) {
		val start = request?.start
		val end = request?.end
		val state: ScanState = try {
			when {
				request == null || start == null -> ScanState.Idle
				// Without a dictionary an edited entry still marks its word.
				info == null -> if (updating) {
					// Without an end, the word is one code point, so a surrogate pair spans two
					// chars.
					ScanState.NotFound(start, end ?: (start + Character.charCount(request.passage.codePointAt(start))))
				} else {
					ScanState.Idle
				}
				end != null -> app.dictionary.lookupSpan(request.passage, start, end, language.value)
					?.let { ScanState.Found(it) }
					?: ScanState.NotFound(start, end)
				else -> app.dictionary.scan(request.passage, start, language.value)
					?.let { ScanState.Found(it) }
					?: ScanState.NotFound(start, start + Character.charCount(request.passage.codePointAt(start)))
			}
		} catch (e: CancellationException) {
			// Cancellation is rethrown so a superseded request ends without showing an error.
			throw e
		} catch (e: Exception) {
			session.message = context.getString(R.string.dictionary_error_open, e.message ?: e.javaClass.simpleName)
			ScanState.Idle
		}
		// The passage is stored with the result so a scan never shows against a later passage.
		scannedPassage.value = request?.passage
		scanned.value = state
		if (request != null && state != ScanState.Idle) {
			onScanned(request, state is ScanState.Found)
		}
	}
	// The end of the scanned word, when the request was a single tap at its start.
	val wordEnd = scanResult
		?.takeIf { request != null && request.end == null && it.start == request.start }
		?.end
	LaunchedEffect(request, image, page, collection?.id, wordEnd) {
		// Edits are not recorded as lookups.
		if (updating || request == null) return@LaunchedEffect
		// On a page, history is recorded only once the image is known.
		if (page != null && image == null) return@LaunchedEffect
		app.lookupHistory.record(request.passage, request.start, request.end, image, page, collection?.id, wordEnd)
	}
	// Counted once per passage, and kept across recreation.
	var translationCounted by rememberSaveable(request?.passage) { mutableStateOf(false) }
	LaunchedEffect(passage.translation, passage.translationShown) {
		if (!updating && passage.translationShown && passage.translation is PassageTranslation.Done && !translationCounted) {
			translationCounted = true
			app.usage.counters.outcome("translated")
		}
	}
	LaunchedEffect(request?.passage, collection?.id) {
		if (updating) return@LaunchedEffect
		val text = request?.passage ?: return@LaunchedEffect
		// A passage is recorded only when some collection is known.
		session.record(text, collection ?: return@LaunchedEffect)
	}
	LaunchedEffect(request?.passage, translationTarget.value, passage.translationRequests, aiLevel, pageTranslation, collection?.id) {
		val text = request?.passage ?: return@LaunchedEffect
		val asked = passage.translationRequests > 0 || passage.translationShown
		// While editing, nothing is translated unless the user asked for it.
		if (!asked && updating) return@LaunchedEffect
		// The page's own translation serves while it still matches the passage, target and level.
		val fromPage = pageTranslation?.takeUnless {
			updating || passage.translateAfresh || passage.pageTranslationReplaced ||
				it.text != text || it.target != translationTarget.value.code ||
				(passage.pageTranslationShown && passage.pageTranslationLevel != aiLevel)
		}
		val done: PassageTranslation.Done? = if (fromPage != null) {
			passage.pageTranslationShown = true
			passage.pageTranslationLevel = aiLevel
			// With no page setting, the page's translation is shown.
			passage.translationShown = pageTranslationShownState.value ?: true
			PassageTranslation.Done(fromPage.translation)
		} else if (!asked) {
			// Not asked for: only a cached translation is shown.
			val target = if (updating) null else collection
			val collectionId = if (updating) editingState.value?.entry?.collectionId else target?.id
			val nearby = app.passageHistory.contextFor(target?.id, text, pageLinesState.value)
			val terms = if (app.translator.usesTerms) termsFor(collectionId, text, nearby) else null
			app.translator.cached(text, translationTarget.value, terms)?.let {
				passage.translationShown = true
				PassageTranslation.Done(it, terms?.labels ?: emptyList())
			}
		} else {
			withContext(Dispatchers.IO) { app.translator.warmUp() }
			if (!app.translator.isReady) {
				// A translation shown by default is quietly hidden when the translator is not
				// ready; only an explicit request shows the setup prompt.
				if (passage.translationRequests == 0) {
					passage.translationShown = false
					passage.translation = PassageTranslation.None
				} else {
					passage.translation = PassageTranslation.NeedsSetup
				}
				return@LaunchedEffect
			}
			passage.translation = PassageTranslation.Busy
			// A fresh translation is asked for once; the flag is cleared before the call so later
			// runs use the normal path.
			val afresh = passage.translateAfresh
			passage.translateAfresh = false
			// Once a page translation has been replaced, later runs no longer fall back to it for
			// this passage.
			passage.pageTranslationReplaced = passage.pageTranslationShown
			val target = if (updating) {
				null
			} else {
				// Collections may still be loading; after two seconds the translation goes ahead
				// without a collection.
				withTimeoutOrNull(COLLECTION_WAIT_MILLIS) {
					snapshotFlow { collectionState.value }.filterNotNull().first()
				}
			}
			try {
				// The source kind comes from the edited entry, then the collection, then the page,
				// and is otherwise "novel".
				val kind = editingState.value?.entry?.source?.kind
					?: target?.kind
					?: pageSourceState.value
					?: "novel"
				val nearby = app.passageHistory.contextFor(target?.id, text, pageLinesState.value)
				val collectionId = if (updating) editingState.value?.entry?.collectionId else target?.id
				val terms = if (app.translator.usesTerms) termsFor(collectionId, text, nearby) else null
				val translated = app.translator.translate(text, translationTarget.value, nearby, kind, afresh, terms)
				PassageTranslation.Done(translated, terms?.labels ?: emptyList())
			} catch (e: CancellationException) {
				throw e
			} catch (e: Exception) {
				passage.translation = PassageTranslation.Failed(
					translationErrorMessage(context, e),
					fixableInSettings(e),
					failureCode(e),
				)
				return@LaunchedEffect
			}
		}
		// A null here means no cached translation, so the passage shows none.
		passage.translation = done ?: PassageTranslation.None
		val editingNow = editingState.value
		if (editingNow != null) {
			// While editing, the translation goes into the draft, not into saved entries.
			if (done != null) editingNow.onDraft(editingNow.draft.copy(translation = done.text))
			return@LaunchedEffect
		}
		// Entries already saved from this passage take the translation when the settings ask for it.
		val saveText = done?.text?.takeIf { app.settings.saveWithTranslation.value }
		val savedNow = passage.saved.values.toList()
		if (saveText != null && savedNow.isNotEmpty()) {
			// Launched in the app scope so the writes outlive this composition, and on
			// notebookWrites so they run one at a time.
			app.scope.launch(notebookWrites) {
				for (id in savedNow) app.notebook.setEntryTranslation(id, saveText)
			}
		}
	}
	val sourceKind = session.sourceKind
	val explainWord = session.explainWord
	val agreedReading = session.agreedReading
	val choices = session.choices
	LaunchedEffect(request?.passage, explainWord, wordSpan, choices, translationTarget.value, word.explainRequests, collection?.id) {
		val text = request?.passage ?: return@LaunchedEffect
		val span = wordSpan ?: return@LaunchedEffect
		val target = explainWord ?: return@LaunchedEffect
		// The span's end is inclusive; span 3 until 5 has last 4, so the exclusive end is 5.
		val around = passageAround(text, span.first, span.last + 1)
		val requests = choices.map { it.request }
		// An edited entry is explained without nearby passages.
		val nearby = if (updating) {
			emptyList()
		} else {
			app.passageHistory.contextFor(collection?.id, text, pageLinesState.value)
		}
		val collectionId = if (updating) editingState.value?.entry?.collectionId else collection?.id
		val terms = termsFor(collectionId, around, nearby)
		// Not asked for: only a cached explanation is shown.
		if (word.explainRequests == 0) {
			// A cache miss shows no explanation, not an error.
			word.explanation = app.explainer.cached(target, agreedReading, around, translationTarget.value, requests, terms)
				?.let { WordExplanation.Done(it) }
				?: WordExplanation.None
			return@LaunchedEffect
		}
		if (!app.explainer.isReady) {
			word.explanation = WordExplanation.NeedsSignIn
			return@LaunchedEffect
		}
		// Busy is shown before the suspending call, so the user sees progress.
		word.explanation = WordExplanation.Busy
		word.explanation = try {
			WordExplanation.Done(
				app.explainer.explain(target, agreedReading, around, translationTarget.value, nearby, requests, sourceKind, terms),
			)
		} catch (e: CancellationException) {
			throw e
		} catch (e: Exception) {
			WordExplanation.Failed(
				explainErrorMessage(context, e),
				(e as? AccountApiException)?.kind == AccountErrorKind.UNAUTHENTICATED,
				failureCode(e),
			)
		}
	}
	return session
}
