/*
 * Drives the notebook screens (words list, word detail, collections, stats and backup) through the
 * Compose test rule under Robolectric. Each test seeds the notebook directly, usually with `save`,
 * then launches the main activity and acts on the screen. It checks the result both on screen and
 * in `app.notebook`. The helpers poll: `until` lets the compose rule go idle before each check,
 * and `tap`, `confirm` and `field` wait for their node before acting. Because `save` reads the
 * installed dictionary, any test that saves must call `installDictionary` first.
 */
package com.drabelor.lookup.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.drabelor.lookup.AppTest
import com.drabelor.lookup.entryFromLookup
import com.drabelor.lookup.notebook.Collection
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntryDraft
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp") // the whole list in view
class NotebookJobsTest : AppTest() {
    /** Saves the first sense found at the start of [passage], as a lookup does. */
    private fun save(passage: String, collection: Collection): Entry {
        // Scans from offset 0 and blocks until the scan ends; the `!!` fails when the passage
        // yields no scan, as it does with no dictionary installed.
        val scan = runBlocking { app.dictionary.scan(passage, 0, "eng") }!!
        // Takes the scan's first entry and, below, its first sense, so "食べた" is later listed under
        // its heading "食べる".
        val found = scan.entries.first()
        // Stamps the entry with the installed dataset's version; `info!!` throws when no
        // dictionary is installed.
        val version = app.dictionary.status.value.info!!.datasetVersion
        // The built entry is inserted through `also`, and the same entry is returned so tests can
        // later look it up by `id`.
        return entryFromLookup(passage, scan, found, found.senses.first(), collection, version)
            .also(app.notebook::insertEntry)
    }

    /** The bottom bar's tab (the closed drawer holds one more node of the same name). */
    private fun openTab(label: String) = compose.onNode(
        SemanticsMatcher("tab $label") { node -> node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf(label) },
    ).performClick()

    /** Waits for [done] while the app's work and the screen's frames run. */
    private fun until(done: () -> Boolean) = waitFor { compose.waitForIdle(); done() }

    /** Taps the node once it shows. */
    private fun tap(matcher: SemanticsMatcher) {
        // `fetchSemanticsNodes` returns an empty list rather than failing, so this only polls.
        // `onNode` below needs exactly one match, so a label found twice fails the click.
        until { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(matcher).performClick()
    }

    /** Taps [button] of the dialog titled [title], opened over a sheet or menu with one of the same name. */
    private fun confirm(title: String, button: String) {
        until { shown(hasText(title)) }
        // Limiting the search to nodes under a dialog leaves out the sheet's or menu's button, and
        // `onLast` picks the last of any still matching.
        compose.onAllNodes(hasText(button) and hasAnyAncestor(isDialog())).onLast().performClick()
    }

    /** The text field that [label] matches, once it shows. */
    private fun field(label: SemanticsMatcher) = (label and hasSetTextAction()).let { until { shown(it) }; compose.onNode(it) }

    /** A word's heading shows as its content description. */
    private fun word(label: String) = hasContentDescription(label, substring = true)

    /**
     * Matches a word row by a substring of its content description.
     */
    private fun shown(label: String) = shown(word(label))

    /**
     * Reports presence without asserting, so it serves as a polling condition for `until`.
     */
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** The words listed, top to bottom. */
    private fun listed(vararg labels: String) = labels.sortedBy { compose.onNode(word(it)).fetchSemanticsNode().boundsInRoot.top }

    /**
     * Seeds one word in the inbox and two in "Novel A", then searches, sorts, filters by
     * collection, and moves and deletes through a long-press selection.
     */
    @Test
    fun wordsAreSearchedFilteredSortedMovedAndDeletedWithUndo() {
        installDictionary()
        val novel = app.notebook.createCollection("Novel A")
        save("食べた", app.notebook.ensureInbox())
        val drink = save("飲む", novel)
        save("高い", novel)
        launchMain()
        openTab("Words")
        until { shown("高い") }
        // The list opens newest first: "高い", saved last, is on top, and "食べる", saved first, is at
        // the bottom.
        assertEquals(listOf("高い", "飲む", "食べる"), listed("食べる", "飲む", "高い"))

        // "drink" matches no heading, so the list empties until full-text search is turned on and
        // finds only "飲む".
        field(hasText("Search words")).performTextInput("drink")
        until { shown(hasText("No words match.")) }
        tap(hasText("Search in full text"))
        until { shown("飲む") && !shown("高い") && !shown("食べる") }
        // Clearing the query brings all three words back before the sort is changed.
        tap(hasContentDescription("Clear"))
        tap(hasContentDescription("Options"))
        tap(hasContentDescription("Sort: Newest"))
        tap(hasText("Oldest"))
        // With "Oldest", the first saved word, "食べる", moves to the top.
        until { shown("食べる") && listed("食べる", "飲む", "高い").first() == "食べる" }
        tap(hasText("Collection"))
        // The filter chip carries the collection's word count, here the 2 words saved into it.
        tap(hasText("Novel A (2)"))
        until { !shown("食べる") }

        compose.onNode(word("飲む")).performTouchInput { longClick() }
        tap(hasContentDescription("Move to collection"))
        tap(hasText("Inbox"))
        // The move is checked in the database, where the inbox's collection id is "inbox".
        until { app.notebook.entry(drink.id)!!.collectionId == "inbox" }

        compose.onNode(word("高い")).performTouchInput { longClick() }
        tap(hasContentDescription("Delete"))
        // The delete takes effect at once, 3 to 2, and "Undo" restores the entry, back to 3.
        until { app.notebook.listEntries().size == 2 }
        tap(hasText("Undo"))
        until { app.notebook.listEntries().size == 3 }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked image is decoded
    fun aWordsDetailIsEditedUndoneCopiedDiscardedGivenAnImageAndDeleted() {
        // Looking the passage up again offers another sense of the same word, "to live on".
        installDictionary()
        val eat = save("食べた。", app.notebook.ensureInbox())
        val main = launchMain()
        openTab("Words")
        tap(word("食べる"))
        // The passage looked up again: a tap on the word's other sense makes it the draft's meaning.
        val living = isToggleable() and hasAnyAncestor(hasText("to live on", substring = true))
        tap(hasText("Look Up Again"))
        tap(living)
        // Waits until the toggle is on and the draft shows its changed meaning before updating.
        until { shown(living and isOn()) && shown(hasText("Meaning now")) }
        tap(hasText("Update"))
        // `startsWith` is used because the new explanation goes on past "to live on".
        until { app.notebook.entry(eat.id)!!.explanation.startsWith("to live on") }
        tap(hasText("Undo"))
        // Undo writes back the first sense's explanation, "to eat".
        until { app.notebook.entry(eat.id)!!.explanation == "to eat" }

        tap(hasText("Look Up Again"))
        tap(living)
        tap(hasText("Save as copy"))
        // "Save as copy" adds a second entry and leaves the first unchanged; comparing the first
        // six characters gives "to eat" and "to liv".
        until { app.notebook.listEntries().map { it.explanation.take(6) }.sorted() == listOf("to eat", "to liv") }
        tap(hasText("Look Up Again"))
        tap(living)
        tap(hasText("Done"))
        // Leaving with an unsaved draft asks to discard it. "Cancel" stores nothing, which the
        // explanation check below confirms.
        confirm("Discard changes?", "Cancel")
        until { shown(hasText("Look Up Again")) }
        assertEquals("to eat", app.notebook.entry(eat.id)!!.explanation)

        tap(hasContentDescription("Details"))
        tap(hasText("Add image"))
        tap(hasText("Choose image"))
        // A 40×30 PNG in the cache directory acts as the picked image.
        val picture = File(app.cacheDir, "picked.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        val activity = shadowOf(main.get())
        // Answers the picker that the last tap started, with the file's Uri as its data.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        until { shown(hasText("Remove image")) }
        tap(hasText("Save"))
        // The entry gets a screenshot only once the detail is saved, not when the image is picked.
        until { app.notebook.entry(eat.id)!!.screenshot != null }

        tap(hasContentDescription("Delete word"))
        tap(hasText("Delete"))
        // After the delete is confirmed, the entry is gone from the database.
        until { app.notebook.entry(eat.id) == null }
    }

    @Test
    fun aCollectionIsCreatedRenamedKindedTitledGivenTermsAndDeletedWithUndo() {
        // No dictionary is needed, since no word is saved.
        launchMain()
        openTab("Collections")
        tap(hasContentDescription("New collection"))
        tap(hasText("Create"))
        // "Create" with an empty name shows an error and creates nothing.
        until { shown(hasText("Enter a collection name.")) }
        field(hasText("Name")).performTextInput("Novel A")
        tap(hasText("Create"))
        until { app.notebook.listCollections().any { it.name == "Novel A" } }
        val novel = app.notebook.listCollections().first { it.name == "Novel A" }
        // A new collection becomes the current one for saving, which the row also shows as "Saving
        // here".
        assertEquals(novel.id, app.settings.currentCollectionId.value)
        until { shown(hasText("0 words · Saving here")) }

        tap(hasText("Novel A"))
        tap(hasText("Kind"))
        tap(hasText("Manga"))
        // The chosen kind is stored in lowercase as "manga".
        until { app.notebook.collection(novel.id)!!.kind == "manga" }
        tap(hasContentDescription("Collection options"))
        tap(hasText("Rename collection"))
        // The rename field is found by its current text, the old name.
        field(hasText("Novel A")).performTextReplacement("Manga B")
        tap(hasText("Rename"))
        until { app.notebook.collection(novel.id)!!.name == "Manga B" }

        tap(hasContentDescription("Collection options"))
        tap(hasText("Terms"))
        // The IME action commits the title without a save button.
        field(hasText("Title")).apply { performTextInput("Ch. 1"); performImeAction() }
        until { app.notebook.collectionTitle(novel.id) == "Ch. 1" }
        tap(hasText("Add term"))
        field(hasText("Term")).performTextInput("魔王")
        field(hasText("Translation")).performTextInput("Demon King")
        tap(hasText("Save"))
        // Waits for the term sheet to close, so no editable "Term" field is left before the next
        // tap.
        until { shown(hasText("→ Demon King")) && !shown(hasText("Term") and hasSetTextAction()) } // the sheet gone
        tap(hasText("魔王"))
        // The translation field is found by the value it holds, "Demon King".
        field(hasText("Demon King")).performTextReplacement("Dark Lord")
        tap(hasText("Save"))
        until { shown(hasText("→ Dark Lord")) && !shown(hasText("Term") and hasSetTextAction()) }
        assertEquals(listOf("Dark Lord"), app.notebook.listTerms(novel.id).map { it.translation })
        tap(hasText("魔王"))
        tap(hasText("Delete"))
        confirm("Delete term?", "Delete")
        until { app.notebook.listTerms(novel.id).isEmpty() }

        // Goes back from the collection's screen to the list, where the collection's options menu
        // offers "Delete".
        tap(hasText("‹"))
        tap(hasContentDescription("Collection options"))
        tap(hasText("Delete"))
        // The dialog's title carries the collection's current name.
        confirm("Delete Manga B?", "Delete")
        until { app.notebook.collection(novel.id) == null }
        tap(hasText("Undo"))
        // Undo brings the collection back under its renamed name, "Manga B".
        until { app.notebook.collection(novel.id)?.name == "Manga B" }
    }

    @Test
    fun theStatsTabCountsTheSavedWordsAndSearchesThem() {
        installDictionary()
        val novel = app.notebook.createCollection("Novel A")
        save("食べた", app.notebook.ensureInbox())
        save("飲む", novel)
        save("高い", novel)
        launchMain()
        openTab("Stats")
        until { shown(hasText("2 words, 2 this month", substring = true)) }
        // Matches nodes whose whole text is "3"; all three words were saved just now, so each
        // period counts all of them.
        assertEquals(4, compose.onAllNodes(hasText("3")).fetchSemanticsNodes().size) // total, today, week, month
        // The inbox row counts its single word.
        assertEquals(true, shown(hasText("1 words, 1 this month", substring = true)))
        field(hasText("Search your words")).performTextInput("高")
        tap(hasText("Look up a word"))
        // Searching from Stats opens the words list filtered by the query, so only "高い" stays.
        until { shown("高い") && !shown("飲む") }
    }

    @Test
    fun aBackupExportedFromSettingsIsImportedOnAFreshNotebookAfterItsPreview() {
        installDictionary()
        val eat = save("食べた", app.notebook.ensureInbox())
        save("飲む", app.notebook.createCollection("Novel A"))
        // A random file name of three bytes in the screenshot store gives the backup one image to
        // carry.
        val shot = "${UUID.randomUUID()}.jpg".also { app.screenshots.write(it, byteArrayOf(1, 2, 3)) }
        app.notebook.updateEntry(eat.id, EntryDraft.from(eat).copy(screenshot = shot))
        val main = launchMain()
        val activity = shadowOf(main.get())
        // The same file serves first as the export target and then as the import source.
        val file = Uri.fromFile(File(app.cacheDir, "notebook-backup.zip"))
        tap(hasText("⚙"))
        // `!isSelectable()` keeps the drawer's item out of the match, so only the settings entry
        // is tapped.
        tap(hasText("Account and sync", substring = true) and !isSelectable()) // not the closed drawer's
        tap(hasText("Export"))
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        until { shown(hasText("Exported 2 words.")) }

        // Closing the notebook before deleting its database file and the image makes the import
        // below run against an empty notebook.
        app.notebook.close()
        app.deleteDatabase("notebook.sqlite")
        app.screenshots.file(shot)!!.delete()
        tap(hasText("Import"))
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        // The preview counts what the backup would add to the emptied notebook before anything is
        // written.
        until { shown(hasText("Words: 2 new, 0 updated, 0 deleted.\nCollections: 1 new, 0 updated, 0 deleted.\nImages: 1 new.")) }
        confirm("Import this backup?", "Import")
        until { shown(hasText("Backup imported.")) }
        assertEquals(setOf("食べる", "飲む"), app.notebook.listEntries().map { it.label }.toSet())
        // Importing also restores the deleted screenshot file.
        assertEquals(true, app.screenshots.exists(shot))

        // A text file renamed to .zip makes the import fail with its error message.
        val junk = Uri.fromFile(File(app.cacheDir, "junk.zip").apply { writeText("not a backup") })
        tap(hasText("Import"))
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(junk))
        until { shown(hasText("Import failed:", substring = true)) }
    }
}
