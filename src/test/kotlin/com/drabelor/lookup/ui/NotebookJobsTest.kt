package com.drabelor.lookup.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import com.drabelor.lookup.AppTest
import com.drabelor.lookup.entryFromLookup
import com.drabelor.lookup.notebook.Collection
import com.drabelor.lookup.notebook.Entry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp") // the whole list in view
class NotebookJobsTest : AppTest() {
    /** Saves the first sense found at the start of [passage], as a lookup does. */
    private fun save(passage: String, collection: Collection, source: String? = null): Entry {
        val scan = runBlocking { app.dictionary.scan(passage, 0, "eng") }!!
        val found = scan.entries.first()
        val version = app.dictionary.status.value.info!!.datasetVersion
        return entryFromLookup(passage, scan, found, found.senses.first(), collection, version, source = source)
            .also(app.notebook::insertEntry)
    }

    /** The bottom bar's tab (the closed drawer holds one more node of the same name). */
    private fun openTab(label: String) = compose.onNode(
        SemanticsMatcher("tab $label") { node -> node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf(label) },
    ).performClick()

    fun dump() = compose.onAllNodes(isRoot()).apply { for (i in 0 until fetchSemanticsNodes().size) println(get(i).printToString()) }

    /** Waits for [done] while the app's work and the screen's frames run. */
    private fun until(done: () -> Boolean) = waitFor { compose.waitForIdle(); done() }

    /** Taps the node once it shows. */
    private fun tap(matcher: SemanticsMatcher) {
        until { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(matcher).performClick()
    }

    /** A word's heading shows as its content description. */
    private fun word(label: String) = hasContentDescription(label, substring = true)

    private fun shown(label: String) = compose.onAllNodes(word(label)).fetchSemanticsNodes().isNotEmpty()

    /** The words listed, top to bottom. */
    private fun listed(vararg labels: String) = labels.sortedBy { compose.onNode(word(it)).fetchSemanticsNode().boundsInRoot.top }

    @Test
    fun wordsAreSearchedFilteredSortedMovedAndDeletedWithUndo() {
        installDictionary()
        val novel = app.notebook.createCollection("Novel A")
        val eat = save("食べた", app.notebook.ensureInbox())
        val drink = save("飲む", novel)
        save("高い", novel)
        launchMain()
        openTab("Words")
        until { shown("高い") }
        assertEquals(listOf("高い", "飲む", "食べる"), listed("食べる", "飲む", "高い"))

        compose.onNode(hasSetTextAction()).performTextInput("飲")
        until { !shown("高い") }
        assertEquals(true, shown("飲む"))
        compose.onNodeWithContentDescription("Clear").performClick()
        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithContentDescription("Sort: Newest").performClick()
        compose.onNodeWithText("Oldest").performClick()
        until { shown("食べる") && listed("食べる", "飲む", "高い").first() == "食べる" }
        compose.onNodeWithText("Collection").performClick()
        compose.onNodeWithText("Novel A (2)").performClick()
        until { !shown("食べる") }

        compose.onNode(word("飲む")).performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Move to collection").performClick()
        compose.onNodeWithText("Inbox").performClick()
        until { app.notebook.entry(drink.id)!!.collectionId == "inbox" }

        compose.onNode(word("高い")).performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Delete").performClick()
        until { app.notebook.listEntries().size == 2 }
        tap(hasText("Undo"))
        until { app.notebook.listEntries().size == 3 }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked image is decoded
    fun aWordsDetailIsEditedUndoneCopiedDiscardedGivenAnImageAndDeleted() {
        installDictionary()
        val eat = save("食べた。", app.notebook.ensureInbox())
        val main = launchMain()
        openTab("Words")
        tap(word("食べる"))
        tap(hasContentDescription("Edit"))
        compose.onNode(hasText("Translation") and hasSetTextAction()).performTextInput("I ate the cake.")
        tap(hasText("Update"))
        until { app.notebook.entry(eat.id)!!.translation == "I ate the cake." }
        tap(hasText("Undo"))
        until { app.notebook.entry(eat.id)!!.translation == null }

        tap(hasContentDescription("Edit"))
        compose.onNode(hasText("Notes") and hasSetTextAction()).performTextInput("dessert")
        tap(hasText("Save as copy"))
        until { app.notebook.listEntries().map { it.notes }.toSet() == setOf(null, "dessert") }
        tap(hasContentDescription("Edit"))
        compose.onNode(hasText("Notes") and hasSetTextAction()).performTextInput("lunch")
        tap(hasText("Done"))
        tap(hasText("Discard"))
        until { compose.onAllNodes(hasContentDescription("Edit")).fetchSemanticsNodes().isNotEmpty() }

        tap(hasContentDescription("Details"))
        tap(hasText("Add image"))
        tap(hasText("Choose image"))
        val picture = File(app.cacheDir, "picked.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        val activity = shadowOf(main.get())
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        tap(hasText("Save"))
        until { app.notebook.entry(eat.id)!!.screenshot != null }

        tap(hasContentDescription("Delete word"))
        tap(hasText("Delete"))
        until { app.notebook.entry(eat.id) == null }
    }
}
