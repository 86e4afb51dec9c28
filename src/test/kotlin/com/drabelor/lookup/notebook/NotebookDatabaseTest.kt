/*
 * Runs NotebookDatabase under Robolectric. It saves entries from a lookup of 食べた, then edits,
 * copies, moves, deletes and restores them. It creates, renames and deletes collections along with
 * their terms and titles, and merges incoming sync rows. save builds a ScanResult around 食べた in
 * the passage and turns it into an Entry with entryFromLookup before inserting it. The database is
 * closed after each test.
 */
package com.drabelor.lookup.notebook

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.drabelor.lookup.R
import com.drabelor.lookup.dictionary.EntryResult
import com.drabelor.lookup.dictionary.MatchKind
import com.drabelor.lookup.dictionary.ScanResult
import com.drabelor.lookup.dictionary.SenseResult
import com.drabelor.lookup.entryFromLookup
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotebookDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = NotebookDatabase(context)
    private val sense = SenseResult(0, listOf("to eat"), "eng", listOf("Ichidan verb"), emptyList())
    /**
     * A DERIVED match of 食べる with one sense, as a lookup of 食べた returns it.
     */
    private val eat = EntryResult("1358280", "食べる", "たべる", MatchKind.DERIVED, "食べる", listOf(sense), listOf("past"))

    @After
    fun close() = db.close()

    /** Saves 食べた, looked up in [passage], as the app does from a lookup. */
    private fun save(collection: Collection, passage: String = "ケーキを食べた。", source: String? = null): Entry {
        // In "ケーキを食べた。", 食べた starts at index 4, so the scan covers 4 to 7.
        val start = passage.indexOf("食べた")
        val scan = ScanResult(start, start + 3, "食べた", listOf(eat))
        return entryFromLookup(passage, scan, eat, sense, collection, "sha", source = source).also(db::insertEntry)
    }

    @Test
    fun entriesSavedFromALookupAreListedUpdatedMovedDeletedAndUndone() {
        val novel = db.createCollection("Novel A")
        val saved = save(novel, source = "manga")
        assertEquals(listOf(saved), db.listEntries(novel.id))
        // The entry's source pairs the kind passed in with the collection's name as its title.
        assertEquals(EntrySource("manga", "Novel A"), saved.source)
        // The explanation is taken from the sense's gloss, and the dictionary provider is recorded
        // as jmdict.
        assertEquals(listOf("to eat", "たべる", "jmdict"), listOf(saved.explanation, saved.reading, saved.dictionary?.provider))

        db.updateEntry(saved.id, EntryDraft.from(saved).copy(explanation = "to eat up", notes = "dessert"))
        db.setEntryTranslation(saved.id, "I ate the cake.")
        val updated = db.entry(saved.id)!!
        assertEquals(listOf("to eat up", "dessert", "I ate the cake."), listOf(updated.explanation, updated.notes, updated.translation))
        // Editing the explanation marks the dictionary data as edited by the user.
        assertTrue(updated.dictionary!!.userEdited)
        // The copy has empty notes, which read back as null after the move below.
        val copy = db.copyEntry(saved.id, EntryDraft.from(updated).copy(notes = ""))

        val games = db.createCollection("Games").also { db.setCollectionKind(it.id, "game") }
        // moveEntries returns how many entries moved, and each entry takes the target collection's
        // kind as its source kind.
        assertEquals(2, db.moveEntries(listOf(saved.id, copy.id), games.id))
        assertEquals(listOf("game", "game"), db.listEntries(games.id).map { it.source.kind })
        assertEquals(setOf(null, "dessert"), db.listEntries(games.id).map { it.notes }.toSet())

        val deletion = db.deleteEntries(listOf(saved.id, copy.id))
        assertEquals(emptyList<Entry>(), db.listEntries())
        // One restoreDeletion call brings back both entries into Games.
        assertTrue(db.restoreDeletion(deletion))
        assertEquals(2, db.entryCounts()[games.id])
    }

    @Test
    fun collectionsAreCreatedRenamedAndDeletedWithTheirTermsAndTitle() {
        val verbs = db.createCollection(" Verbs ")
        // Creating "verbs" returns the existing " Verbs " collection, not a new one.
        assertEquals(verbs, db.createCollection("verbs"))
        val saved = save(verbs)
        db.renameCollection(verbs.id, "Doing words")
        // Renaming a collection also changes the source title of its entries.
        assertEquals("Doing words", db.entry(saved.id)!!.source.title)
        val taken = assertThrows(InvalidCollectionNameException::class.java) { db.renameCollection(verbs.id, "inbox") }
        // The name "inbox" is already taken, and the exception carries the collection_name_taken
        // string as its reason.
        assertEquals(R.string.collection_name_taken, taken.reason)

        // The term is saved with spaces around its text, which reads back trimmed.
        db.saveTerm(Term(newId(), verbs.id, " 食べる ", translation = "eat", createdAt = "", updatedAt = ""))
        db.setCollectionTitle(verbs.id, "Ch. 1")
        // Deleting the collection also removes its entries and terms; the restore below brings
        // back the name, term, entry and title.
        val deletion = db.deleteCollection(verbs.id)
        assertNull(db.collection(verbs.id))
        assertEquals(listOf(0, 0), listOf(db.listEntries().size, db.listTerms(verbs.id).size))
        assertTrue(db.restoreDeletion(deletion))
        assertEquals("Doing words", db.collection(verbs.id)!!.name)
        assertEquals(listOf("食べる"), db.listTerms(verbs.id).map { it.text })
        assertEquals(listOf(saved.id), db.listEntries(verbs.id).map { it.id })
        assertEquals("Ch. 1", db.collectionTitle(verbs.id))
        // The inbox collection can't be deleted.
        assertThrows(IllegalArgumentException::class.java) { db.deleteCollection(INBOX_COLLECTION_ID) }
    }

    @Test
    fun mergeKeepsTheNewestRowAppliesDeletionsAndJoinsSameNamedCollections() {
        val mine = db.createCollection("Verbs")
        // Three equal saves into one collection, one for each merge case.
        val (newer, older, deleted) = List(3) { save(mine) }
        // The local rows, keyed by id, give JSON to copy and change into the incoming rows.
        val local = db.notebookRows().entries.associateBy { it.getString("id") }
        // An incoming row newer than the local one wins; the row dated long ago loses to the local
        // one.
        val later = Timestamps.of(Instant.now().plusSeconds(60))
        val longAgo = "2001-01-01T00:00:00.000Z"
        // " verbs" differs from the local "Verbs" only in case and spacing, so the merge joins the
        // local collection into this one.
        val theirs = org.json.JSONObject().put("id", "their-verbs").put("name", " verbs")
            .put("created_at", longAgo).put("updated_at", longAgo)
        val incoming = NotebookRows(
            collections = listOf(theirs),
            entries = listOf(
                local.getValue(newer.id).copy().put("explanation", "to devour").put("updated_at", later),
                local.getValue(older.id).copy().put("explanation", "stale").put("updated_at", longAgo),
                NotebookMerge.tombstone(deleted.id, later, later),
            ),
            aliases = emptyMap(),
        )

        val summary = db.merge(incoming)
        assertEquals("to devour", db.entry(newer.id)!!.explanation)
        assertEquals("to eat", db.entry(older.id)!!.explanation)
        assertNull(db.entry(deleted.id))
        assertNull(db.collection(mine.id))
        // The removed local id now leads by alias to their-verbs.
        assertEquals("their-verbs", db.followCollectionAliases(mine.id))
        assertEquals(setOf("their-verbs"), db.listEntries().map { it.collectionId }.toSet())
        // The two remaining entries count as updated and the tombstoned one as deleted; the
        // incoming collection counts as added.
        assertEquals(MergeSummary(MergeCounts(updated = 2, deleted = 1), MergeCounts(added = 1), 1), summary)
    }
}
