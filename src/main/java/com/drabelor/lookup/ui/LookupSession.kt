package com.drabelor.lookup.ui

import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.IncomingText
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.account.AccountApiException
import com.drabelor.lookup.account.AccountErrorKind
import com.drabelor.lookup.account.AccountStatus
import com.drabelor.lookup.account.EXPLAIN_MAX_WORD_LENGTH
import com.drabelor.lookup.account.PageKind
import com.drabelor.lookup.app
import com.drabelor.lookup.dictionary.DictionaryInfo
import com.drabelor.lookup.dictionary.DictionaryStatus
import com.drabelor.lookup.dictionary.EntryResult
import com.drabelor.lookup.dictionary.ScanResult
import com.drabelor.lookup.dictionary.SenseResult
import com.drabelor.lookup.entryFromExplanation
import com.drabelor.lookup.entryFromLookup
import com.drabelor.lookup.history.HistoryPage
import com.drabelor.lookup.notebook.Collection
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntryDraft
import com.drabelor.lookup.notebook.collectionVocabulary
import com.drabelor.lookup.report.failureCode
import com.drabelor.lookup.translation.PageLines
import com.drabelor.lookup.translation.PassageHistory
import com.drabelor.lookup.translation.SenseChoice
import com.drabelor.lookup.translation.TranslationLanguage
import com.drabelor.lookup.translation.TranslationTerms
import com.drabelor.lookup.translation.chosenAiLevel
import com.drabelor.lookup.translation.forPassage
import com.drabelor.lookup.translation.passageAround
import com.drabelor.lookup.translation.senseChoices
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * All of the Lookup screen's state and the actions on it — the looked-up word, the passage translation, explanations,
 * saved-word markers, the dictionary scan and the feedback votes.
 */
class LookupSession(
    val app: NotebookApplication,
    val context: Context,
    request: State<LookupRequest?>,
    private val onRequest: State<(LookupRequest) -> Unit>,
    private val onTypedRequest: State<(LookupRequest) -> Unit>,
    status: State<DictionaryStatus>,
    language: State<String?>,
    translationTarget: State<TranslationLanguage>,
    account: State<AccountStatus>,
    collections: State<List<Collection>?>,
    collection: State<Collection?>,
    private val onPickCollection: State<(String) -> Unit>,
    val onSaved: State<(Collection) -> Unit>,
    counts: State<Map<String, Int>>,
    scan: State<ScanState>,
    passageState: State<PassageState>,
    savedLookups: State<SavedLookups>,
    wordState: State<WordState>,
    editedText: MutableState<String?>,
    editing: State<EntryEditing?>,
    image: State<String?>,
    pageSource: State<String?>,
    private val onTranslationToggled: State<(Boolean) -> Unit>,
) {
    /**
     * The last history record made, so a later record can withdraw it.
     */
    private var recorded: PassageHistory.Record? = null
    private var replacingPassage: Boolean = false

    val request: LookupRequest? by request
    val status: DictionaryStatus by status
    val info: DictionaryInfo? get() = status.info
    val language: String? by language
    val translationTarget: TranslationLanguage by translationTarget
    val account: AccountStatus by account
    val collections: List<Collection>? by collections
    val collection: Collection? by collection
    val counts: Map<String, Int> by counts
    /** The dictionary scan of the current passage. */
    internal val scan: ScanState by scan
    private val passageState: PassageState by passageState
    private val savedLookups: SavedLookups by savedLookups
    private val wordState: WordState by wordState
    var editedText: String? by editedText
    val editing: EntryEditing? by editing
    /** The image attached to whichever entry is saved from here. */
    private val image: String? by image

    /** While editing, the text selection mirrors the draft's current word span so the existing mark renders in place. */
    val draftSpan: IntRange? get() = editing?.draft?.let { it.selectionStart until it.selectionEnd }
    var message: String? by mutableStateOf(null)
    private var editedTo: String? by mutableStateOf(null)
    /**
     * True only while the current passage is exactly the text it was last edited to.
     */
    val passageEdited: Boolean get() = request?.passage?.let { it == editedTo } ?: false
    val translationFromPage: Boolean get() = passageState.pageTranslationShown && !passageState.pageTranslationReplaced
    /** The translation vote offers only while AI translation is what actually wrote it. */
    val translationVotable: Boolean get() =
        account.aiFeedbackOffered && editing == null && translation is PassageTranslation.Done &&
            !translationFromPage && app.translationEngineId() == "notebook-ai"
    /** The finished translation the translation vote is scoped to. */
    val translationSubject: String? get() = (translation as? PassageTranslation.Done)?.text
    val translationVoting: VotingState get() = passageState.translationVoting
    val found: ScanResult?
        get() = (scan as? ScanState.Found)?.result
    /** The resolved span of the looked-up word (for the draft view's quiet highlight). */
    val wordSpan: IntRange?
        get() = when (val s = scan) {
            is ScanState.Found -> s.result.start until s.result.end
            is ScanState.NotFound -> s.start until s.end
            ScanState.Idle -> null
        }

    /** The word as it appears in the passage we looked up. */
    val lookedUpWord: String?
        get() {
            val span = wordSpan ?: return null
            val passage = request?.passage ?: return null
            // The span may belong to an earlier passage; a span running past the end gives null
            // instead of a substring error.
            return if (span.last < passage.length) passage.substring(span.first, span.last + 1) else null
        }

    /** The looked-up word, or else the non-blank text the request selected. */
    val selectedWord: String?
        get() {
            lookedUpWord?.let { return it }
            val request = this.request ?: return null
            val start = request.start ?: return null
            val end = request.end ?: return null
            // Start must be non-negative and below end, so an empty selection is rejected; e.g.
            // start 3, end 7 in a 10-character passage takes 4 characters.
            if (start in 0..<end && end <= request.passage.length) {
                val word = request.passage.substring(start, end)
                if (word.isNotBlank()) return word
            }
            return null
        }

    /** The looked-up word to send for an explanation: not blank, and at most 100 characters once trimmed. */
    val explainWord: String?
        get() {
            val span = wordSpan ?: return null
            val passage = request?.passage ?: return null
            if (span.last >= passage.length) return null
            val word = passage.substring(span.first, span.last + 1)

            return word.takeIf {
                // The length limit is checked on the trimmed word, but the word is returned
                // untrimmed.
                it.isNotBlank() && it.trim().length <= EXPLAIN_MAX_WORD_LENGTH
            }
        }

    /** The headword all found entries agree on, if there is exactly one and it is not empty. */
    val agreedHeadword: String?
        get() = found?.entries?.map { it.headword.trim() }?.distinct()?.singleOrNull()?.takeIf { it.isNotEmpty() }
    /** The reading all found entries agree on, if there is exactly one and it is not empty. */
    val agreedReading: String?
        get() = found?.entries?.map { it.reading.trim() }?.distinct()?.singleOrNull()?.takeIf { it.isNotEmpty() }

    /** The scan's entries flattened into the sense picker's rows. */
    val choices: List<SenseChoice> by derivedStateOf {
        found?.entries?.let(::senseChoices).orEmpty()
    }

    /** The editing entry's source kind, else the collection's, else the page's, else "novel". */
    val sourceKind: String
        get() = editing?.entry?.source?.kind ?: collection?.kind ?: pageSource ?: "novel"

    val pageSource: String? by pageSource
    var translation: PassageTranslation
        get() = passageState.translation
        private set(v) { passageState.translation = v }
    var translationShown: Boolean
        get() = passageState.translationShown
        set(v) { passageState.translationShown = v }

    /** Where the word's explanation stands. */
    val explanation: WordExplanation get() = wordState.explanation
    val explanationVotable: Boolean
        get() = account.aiFeedbackOffered && editing == null && explanation is WordExplanation.Done
    /** Every AI-written field of the explanation, for the explanation vote. */
    val explanationSubject: String?
        get() = (explanation as? WordExplanation.Done)?.explanation?.let { e ->
            listOf(e.gloss, e.meaning, e.nuance, e.grammar, e.sense.orEmpty()).joinToString("\u0000")
        }
    val explanationVoting: VotingState get() = wordState.explanationVoting
    val explainOffered: Boolean get() = request != null && editedText == null && account.explainOffered && explainWord != null
    /** The sense the explanation picked, if it is among the current choices. */
    val pick: SenseChoice? get() =
        (explanation as? WordExplanation.Done)?.explanation?.sense?.let { id -> choices.firstOrNull { it.request.id == id } }
    /** Something this explanation belongs to is already saved here. */
    val explanationSaved: Boolean
        get() {
            // Delegated properties cannot be smart-cast, so the value is copied into a local
            // first.
            val editing = editing
            // While editing, the explanation counts as saved when the draft is the one it was applied to.
            if (editing != null) return wordState.applied?.second == editing.draft
            return explanationOwner(wordSpan ?: return false) != null
        }

    /** Whether the explanation would attach to the picked sense: the draft meaning it, or a saved entry still lacking it. */
    val explanationAttaches: Boolean
        get() {
            val editing = editing
            if (editing != null) {
                val pick = pick ?: return false
                val found = found ?: return false
                // If the explanation was applied to this very draft, the draft as it was before is
                // tested, since the applied one would already carry the pick.
                val base = wordState.applied?.takeIf { it.second == editing.draft }?.first ?: editing.draft
                return base.means(found.entries, pick.entry, pick.sense, found.start, found.end)
            }
            val span = wordSpan ?: return false
            val pick = pick ?: return false
            if (explanationOwner(span) != null) return false
            val key = savedKey(span, pick.entry, pick.sense)
            val entry = savedEntry(key) ?: return false
            val block = explanationNotes(withGloss = true) ?: return false
            // It attaches only while the saved entry lacks the block and no attach for this key is
            // already marked.
            return entry.notes?.contains(block) != true && key !in passageState.attachedNotes
        }

    /** Whether this sense is saved for the word here, or while editing, whether the draft already means it. */
    fun isSaved(result: EntryResult, sense: SenseResult): Boolean {
        val editing = editing
        if (editing == null) {
            val span = wordSpan ?: return false
            return savedEntry(savedKey(span, result, sense)) != null
        }
        val found = found ?: return false
        return editing.draft.means(found.entries, result, sense, found.start, found.end)
    }

    /** The marker for exactly this word occurrence with this entry and sense. */
    private fun savedKey(span: IntRange, result: EntryResult, sense: SenseResult) =
        SavedLookupKey(span.first, span.last + 1, result.entryId, sense.senseIndex)

    /** The marker for a word occurrence saved with no dictionary entry. */
    private fun savedKey(span: IntRange) = SavedLookupKey(span.first, span.last + 1, null, null)

    /** What is saved for [key] on this page: a pending save or removal, or else what the saved lookups list. */
    private fun savedEntry(key: SavedLookupKey): Entry? =
        if (key in passageState.pendingSaved) passageState.pendingSaved[key] else savedLookups.entry(key)

    /**
     * The saved entry that already holds this explanation for the occurrence: the picked sense's entry carrying the
     * explanation's notes (or marked as attached), or else a bare-word entry saved without a dictionary.
     */
    private fun explanationOwner(span: IntRange): Entry? {
        val pick = pick
        if (pick != null) {
            val key = savedKey(span, pick.entry, pick.sense)
            val entry = savedEntry(key)
            if (entry != null) {
                val block = explanationNotes(withGloss = true)
                if (block != null && entry.notes?.contains(block) == true) return entry
                if (key in passageState.attachedNotes) return entry
            }
        }
        // The bare-word key owns the explanation only when its entry has no dictionary.
        return savedEntry(savedKey(span))?.takeIf { it.dictionary == null }
    }

    private fun explanationNotes(withGloss: Boolean): String? {
        val explanation = (explanation as? WordExplanation.Done)?.explanation ?: return null
        return explanation.asNotes(
            context.getString(R.string.explanation_meaning),
            context.getString(R.string.explanation_nuance),
            context.getString(R.string.explanation_grammar),
            withGloss,
        )
    }

    /** Drop pending saves the saved lookups have now caught up with. */
    internal fun reconcileSaved() {
        // The keys are copied first so entries can be removed from the map inside the loop.
        for (k in passageState.pendingSaved.keys.toList()) {
            // Comparing ids also settles pending removals: a null mark matches once the saved
            // lookups no longer list the key, since null equals null.
            if (savedLookups.entry(k)?.id == passageState.pendingSaved[k]?.id) passageState.pendingSaved.remove(k)
        }
    }

    /** Hand the chosen collection id to the caller. */
    fun pickCollection(id: String) = onPickCollection.value(id)

    /** Create a collection in the background and pick it once created. */
    fun createCollection(name: String) {
        app.scope.launch(Dispatchers.IO) {
            runCatching { app.notebook.createCollection(name) }
                .onSuccess { collection -> withContext(Dispatchers.Main) { onPickCollection.value(collection.id) } }
                .onFailure { withContext(Dispatchers.Main) { message = context.getString(R.string.collection_create_failed) } }
        }
    }


    /** Start a new look-up. */
    fun lookUp(next: LookupRequest) = onRequest.value(next)

    /** The shown translation's text, when the settings ask to save it with an entry. */
    private fun translationToSave(): String? =
        (translation as? PassageTranslation.Done)?.text?.takeIf { app.settings.saveWithTranslation.value }

    /**
     * Save or unsave a word occurrence. A new save is marked pending at once and written in the background; a failed
     * write takes the marks back.
     */
    private fun toggleSaved(key: SavedLookupKey, make: (Collection) -> Entry) {
        // With no collection chosen, nothing is saved or removed.
        val collection = collection ?: return
        val saves = passageState
        val existing = savedEntry(key)
        // Tapping an occurrence that is already saved, or pending a save, removes it instead.
        if (existing != null) return removeSaved(key, existing)
        val base = make(collection)
        // An attached image replaces whatever image the built entry has.
        val entry = image?.let { base.copy(screenshot = it) } ?: base
        // The entry is marked pending and saved before the write, so the marker shows at once; a
        // failed write takes the marks and the count back (applyToggleSavedResult).
        saves.pendingSaved[key] = entry
        saves.saved[key] = entry.id
        // Saves outside the inbox count as saves into a collection.
        app.usage.counters.saved(entry.text, entry.keyWord, collection.id != "inbox")
            ?.let { saves.savedCounts[key] = it }
        app.scope.launch(notebookWrites) {
            val error = runCatching { app.notebook.insertEntry(entry) }.exceptionOrNull()
            withContext(Dispatchers.Main) { applyToggleSavedResult(error, saves, key, this@LookupSession, collection) }
        }
    }

    /** Remove a saved word occurrence — the shared mechanics of unsaving. */
    private fun removeSaved(key: SavedLookupKey, existing: Entry) {
        val saves = passageState
        // The null mark hides the entry at once; savedEntry reads it as unsaved until the delete
        // lands or fails.
        saves.pendingSaved[key] = null
        // Count, saved id and attached mark are taken out now but remembered, so a failed delete
        // can put back exactly what was there.
        val count = saves.savedCounts.remove(key)
        val wasSaved = saves.saved.remove(key) != null
        val attachedNotes = saves.attachedNotes.remove(key) != null
        app.scope.launch(notebookWrites) {
            removeSaved(saves, key, this@LookupSession, existing, wasSaved, count, attachedNotes)
        }
    }

    /** Save or unsave this word occurrence as one entry, or while editing, apply the sense to the draft. */
    fun toggle(result: EntryResult, sense: SenseResult) {
        val found = found ?: return
        val passage = request?.passage ?: return
        val info = info ?: return
        // Both the draft and a saved entry need the dataset version, so without it nothing
        // happens.
        val datasetVersion = info.datasetVersion ?: return
        val editing = editing
        if (editing != null) {
            // While editing, a sense the draft already means is not applied again; this toggle
            // only adds.
            if (isSaved(result, sense)) return
            val draft = editing.draft.withLookupSense(
                passage, found.start, found.end, result, sense, datasetVersion,
            ) ?: return
            editing.onDraft(draft)
            return
        }
        toggleSaved(savedKey(found.start until found.end, result, sense)) { collection ->
            entryFromLookup(passage, found, result, sense, collection, datasetVersion, translationToSave(), source = pageSource)
        }
    }

    /**
     * Apply, attach, save or retract the current explanation for the looked-up word: on the draft while editing,
     * otherwise on the notebook entry that owns this occurrence.
     */
    fun toggleExplanation() {
        val passage = request?.passage ?: return
        val span = wordSpan ?: return
        val word = explainWord ?: return
        val explanation = (explanation as? WordExplanation.Done)?.explanation ?: return
        val datasetVersion = info?.datasetVersion
        val found = found
        val pick = pick
        val block = explanationNotes(withGloss = true) ?: return
        val saves = passageState
        val editing = editing
        if (editing != null) {
            // Retract this exact application when the draft is still the one it produced.
            wordState.applied?.let { (before, applied) ->
                if (applied == editing.draft) {
                    wordState.applied = null
                    // Returns here so a retract never re-applies on the same tap.
                    return editing.onDraft(before)
                }
            }
            // With a picked sense and a dictionary, attach to that sense; otherwise apply the explanation on its own.
            val draft = (if (pick != null && datasetVersion != null && found != null) {
                editing.draft.withPickedSense(
                    passage, found.start, found.end, found.entries, pick.entry, pick.sense, datasetVersion, block,
                )
            } else {
                editing.draft.withAiExplanationFor(
                    passage, span.first, span.last + 1, explanation.asExplanation(), explanationNotes(withGloss = false).orEmpty(),
                    agreedHeadword, agreedReading,
                )
            }) ?: return
            // The draft before and after are kept as a pair, so the next toggle can restore the
            // earlier one while the draft is unchanged.
            wordState.applied = editing.draft to draft
            return editing.onDraft(draft)
        }
        val owner = explanationOwner(span)
        if (owner != null) {
            // A bare-word entry is removed whole; a dictionary entry only loses the explanation's notes.
            if (owner.dictionary == null) return removeSaved(savedKey(span), owner)
            // A dictionary owner is only ever found through the pick, so pick is set here.
            if (pick != null) removeExplanationNotes(savedKey(span, pick.entry, pick.sense), owner, block)
            return
        }
        if (pick != null && datasetVersion != null && found != null) {
            val key = savedKey(span, pick.entry, pick.sense)
            val existing = savedEntry(key)
            if (existing != null) {
                // Mark before the write so a fast second tap reads as "attached" and retracts.
                val attaching = key !in saves.attachedNotes
                if (attaching) saves.attachedNotes[key] = Unit
                app.scope.launch(notebookWrites) {
                    runCatching {
                        // If the entry is gone nothing is written and no failure is reported, so
                        // the attached mark stays.
                        val current = app.notebook.entry(existing.id) ?: return@runCatching
                        val draft = EntryDraft.from(current)
                        if (attaching) {
                            // The notes are recorded from the stored entry, not this page's copy,
                            // so the retract restores what was really saved.
                            saves.notesBefore[key] = draft.notes
                            app.notebook.updateEntry(existing.id, draft.withAddedNotes(block))
                        } else {
                            // Restore the notes recorded before the attach.
                            saves.notesBefore.remove(key)?.let { before ->
                                app.notebook.updateEntry(existing.id, draft.copy(notes = before))
                            }
                        }
                    }.onFailure {
                        withContext(Dispatchers.Main) { applyExplanationToggleResult(attaching, saves, key, this@LookupSession) }
                    }
                }
                return
            }
            return toggleSaved(key) { collection ->
                entryFromLookup(
                    passage, found, pick.entry, pick.sense, collection, datasetVersion, translationToSave(),
                    aiExplanation = block, source = pageSource,
                )
            }
        }
        toggleSaved(savedKey(span)) { collection ->
            entryFromExplanation(
                passage, word, span.first, span.last + 1, explanation.asExplanation(), collection,
                agreedHeadword, agreedReading, translationToSave(), explanationNotes(withGloss = false).orEmpty(),
                source = pageSource,
            )
        }
    }

    /**
     * Take this explanation's notes back out of a saved entry: restore the notes recorded before the attach, or else
     * strip the block from the current notes.
     */
    private fun removeExplanationNotes(key: SavedLookupKey, entry: Entry, block: String) {
        val saves = passageState
        // Clear the mark before going async, so a queued tap does not read the block as still present.
        saves.attachedNotes.remove(key)
        app.scope.launch(notebookWrites) {
            val error = runCatching {
                val current = app.notebook.entry(entry.id) ?: return@runCatching
                val draft = EntryDraft.from(current)
                // Notes recorded at attach time win; without them the block is cut out of the
                // current notes, e.g. "mine\n\nBLOCK" becomes "mine" once trailing whitespace is
                // trimmed.
                val before = saves.notesBefore.remove(key)
                    ?: draft.notes.replace(block, "").trimEnd()
                app.notebook.updateEntry(entry.id, draft.copy(notes = before))
            }.exceptionOrNull()
            // A refused write leaves the block saved, so the mark is put back.
            withContext(Dispatchers.Main) { restoreExplanationNoteOnError(error, saves, key, this@LookupSession) }
        }
    }

    /** Store the named image on every word saved from this passage (best-effort). */
    fun saveImageWithSavedWords(name: String?) {
        // The ids are taken on the calling thread before the background write starts.
        val saved = passageState.saved.values.toList()
        if (saved.isEmpty()) return
        app.scope.launch(notebookWrites) {
            // One runCatching wraps the whole loop: the first failure stops the rest, and updates
            // already made stay.
            runCatching {
                for (id in saved) {
                    val entry = app.notebook.entry(id) ?: continue
                    app.notebook.updateEntry(id, EntryDraft.from(entry.copy(screenshot = name)))
                }
            }
        }
    }

    /** Translate the passage again, asking for a fresh answer; does nothing while a translation is in progress. */
    fun retryTranslation() {
        if (translation == PassageTranslation.Busy) return
        // The flag is set before the request count changes.
        passageState.translateAfresh = true
        passageState.translationRequests++
    }

    fun voteTranslation(verdict: FeedbackVerdict) = voteFeedback(app, FeedbackKind.TRANSLATION, passageState.translationVoting, verdict, ::translationFeedbackSnapshot) {
        Toast.makeText(context, R.string.feedback_not_sent, Toast.LENGTH_SHORT).show()
    }

    fun sendTranslationDetail(reason: FeedbackReason?, note: String) = sendFeedbackDetail(app, context, FeedbackKind.TRANSLATION, passageState.translationVoting, reason, note, ::translationFeedbackSnapshot)

    fun translationFeedbackSnapshot(): JSONObject {
        val level = chosenAiLevel(account.aiLevels, app.settings.aiLevel.value)
        return feedbackSnapshot(
            "lookup",
            app.translationEngineId(),
            translationTarget.code,
            sourceKind,
            level?.modelId,
            level?.id,
            request?.passage,
            null,
            translationSubject,
        )
    }

    fun voteExplanation(verdict: FeedbackVerdict) = voteFeedback(app, FeedbackKind.EXPLANATION, wordState.explanationVoting, verdict, ::explanationFeedbackSnapshot) {
        Toast.makeText(context, R.string.feedback_not_sent, Toast.LENGTH_SHORT).show()
    }

    fun sendExplanationDetail(reason: FeedbackReason?, note: String) = sendFeedbackDetail(app, context, FeedbackKind.EXPLANATION, wordState.explanationVoting, reason, note, ::explanationFeedbackSnapshot)

    /** The explanation voted on: its non-blank gloss, meaning, nuance and grammar, one per line. */
    fun explanationFeedbackSnapshot(): JSONObject {
        val level = chosenAiLevel(account.aiLevels, app.settings.aiLevel.value)
        val done = explanation as? WordExplanation.Done
        return feedbackSnapshot(
            "lookup",
            app.translationEngineId(),
            translationTarget.code,
            sourceKind,
            level?.modelId,
            level?.id,
            request?.passage,
            explainWord,
            done?.explanation?.run {
                listOf(gloss, meaning, nuance, grammar).filter { it.isNotBlank() }.joinToString("\n")
            },
        )
    }

    /**
     * Toggle the translation of the passage: hide the shown one, or show it and request one when there is none yet,
     * it failed, or it needed setup.
     */
    fun toggleTranslation() {
        if (translationShown) {
            translationShown = false
        } else {
            translationShown = true
            // A finished or in-progress translation is shown without asking again.
            if (translation == PassageTranslation.None || translation is PassageTranslation.Failed || translation == PassageTranslation.NeedsSetup) {
                passageState.translationRequests++
            }
        }
        // The caller gets the new visibility in both branches.
        onTranslationToggled.value(translationShown)
    }


    /** Request an explanation, or hide a finished one; does nothing while one is in progress. Returns whether it asked. */
    fun toggleExplain(): Boolean =
        when (wordState.explanation) {
            // While busy nothing changes; hiding a finished explanation also returns false, since
            // nothing was asked.
            WordExplanation.Busy -> false
            is WordExplanation.Done -> { wordState.explanation = WordExplanation.None; false }
            else -> { wordState.explainRequests++; true }
        }

    /**
     * Where the kept word starts in [text]: the found surface, or a passage of at most 12 characters, searched for near
     * the old word's position.
     */
    private fun keptWordStart(text: String): Int? {
        // A passage of at most 12 characters stands in for the word when nothing was found; the
        // search starts at the found start, or 0.
        val surface = found?.surface ?: request?.passage?.takeIf { it.length <= 12 } ?: return null
        return IncomingText.findInSentence(text, surface, found?.start ?: 0)
    }



    /** Look up the edited text, keeping the looked-up word where it can still be found. */
    fun lookUpEdited() {
        if (editing != null) return
        val text = editedText ?: return
        // If the text cleans to nothing, the edit stays open and nothing is looked up.
        val clean = IncomingText.clean(text) ?: return
        editedText = null
        message = null
        val current = request
        // With no current request, the edited text goes out as a typed request.
        if (current == null) return onTypedRequest.value(LookupActivity.requestFor(clean))
        // Only a changed passage counts as a replacement; it marks the passage as edited and makes
        // the next record withdraw the previous one.
        if (clean != current.passage) {
            replacingPassage = true
            editedTo = clean
        }
        // When the kept word is not found, the request is built from the text alone.
        val keptStart = keptWordStart(clean)
        lookUp(if (keptStart != null) LookupRequest(clean, keptStart) else LookupActivity.requestFor(clean))
    }


    /**
     * Record this passage in the history, withdrawing the previous record when the passage was replaced or the
     * collection changed.
     */
    internal fun record(text: String, target: Collection) {
        val previous = recorded
        // The previous record is withdrawn when the passage was replaced or the target collection
        // differs.
        if (previous != null && (replacingPassage || previous.collectionId != target.id)) {
            app.passageHistory.withdraw(previous)
        }
        // The flag is cleared on every record, so only the first record after an edit withdraws.
        replacingPassage = false

        recorded = app.passageHistory.record(target.id, text)
    }


}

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
	val editedText = rememberSaveable { mutableStateOf<String?>(null) }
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
			editedText,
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
		return vocabulary.forPassage(passage, context).takeUnless { it.isEmpty }
	}

	LaunchedEffect(saved.value) { session.reconcileSaved() }
	// A passage from elsewhere (copied text, a recent lookup, a page's bubble) closes the text being edited; the
	// first passage is skipped, so an edit restored with it stays open.
	LaunchedEffect(session) {
		snapshotFlow { session.request?.passage }.drop(1).filterNotNull().collect { session.editedText = null }
	}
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
