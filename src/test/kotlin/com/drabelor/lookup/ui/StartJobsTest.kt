package com.drabelor.lookup.ui

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.drabelor.lookup.AppTest
import com.drabelor.lookup.NavigationStyle
import com.drabelor.lookup.sync.SyncWorker
import com.drabelor.lookup.update.UpdateWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1 and J2: the app's start, its first-run setup tour, its tabs and its launch extras. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest : AppTest() {
    /** Waits until [text] is on screen (not only in the closed drawer). */
    private fun shows(text: String) = compose.waitUntil(10_000) {
        val all = compose.onAllNodes(hasText(text, substring = true))
        all.fetchSemanticsNodes().indices.any { all[it].isDisplayed() }
    }

    /** The controls labelled [text] that are on screen (a closed drawer holds the tabs' names too). */
    private fun controls(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())
        .let { all -> all.fetchSemanticsNodes().indices.map { all[it] } }

    /** Taps the control labelled [text] on screen, scrolling to it where it lies below. */
    private fun tap(text: String) {
        val all = controls(text)
        (all.firstOrNull { it.isDisplayed() } ?: all.first { runCatching { it.performScrollTo() }.isSuccess && it.isDisplayed() })
            .performClick()
        compose.waitForIdle()
    }

    private fun uniqueWork(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    @Test fun applicationStartsAndQueuesItsWork() {
        // With the account server reachable, the update manager and purchases are built too.
        assertNotNull(app.updates)
        assertNotNull(app.purchases)
        val update = uniqueWork("app-update").single()
        assertEquals(WorkInfo.State.ENQUEUED, update.state)
        assertTrue(UpdateWorker::class.java.name in update.tags)
        // Sync's runs go to WorkManager as one unique work, tagged with why they run.
        app.sync.syncNow()
        val sync = uniqueWork("sync").single()
        assertEquals(WorkInfo.State.ENQUEUED, sync.state)
        assertTrue(SyncWorker::class.java.name in sync.tags && "now" in sync.tags)
    }

    @Test fun setupTourDownloadsTheDictionaryAndEndsOnLookup() {
        launchMain(firstRun = true)
        shows("Get the dictionary")
        tap("Download dictionary (about 30 MB)")
        // The download goes on from the stand-in while the tour moves on.
        waitFor(30) { app.dictionary.status.value.info != null }
        while (compose.onAllNodes(hasText("Next")).fetchSemanticsNodes().isNotEmpty()) tap("Next")
        shows("Look up from any app")
        tap("Start")
        shows("Text to look up")
        assertTrue(app.settings.setupDone.value)
    }

    @Test fun setupTourSkipsAndOpensAgainFromSettings() {
        launchMain(firstRun = true)
        tap("Skip")
        shows("Text to look up")
        assertTrue(app.settings.setupDone.value)
        tap("⚙")
        tap("Setup guide")
        shows("Get the dictionary")
        // The dictionary's other options are in Settings.
        tap("More options")
        shows("No dictionary is installed.")
    }

    @Test fun tabsOpenFromTheBottomBarAndFromTheDrawer() {
        launchMain()
        tap("Words"); shows("Search words")
        tap("Collections"); shows("New words are saved")
        tap("Stats"); shows("days active")
        tap("⚙"); shows("Account and sync")
        // The navigation style is a setting: the side menu replaces the bottom bar and the gear.
        tap("Appearance")
        tap("Side menu")
        assertEquals(NavigationStyle.Drawer, app.settings.navigationStyle.value)
        tap("‹")
        assertTrue(controls("Stats").none { it.isDisplayed() })
        tap("☰"); tap("Words"); shows("Search words")
        assertTrue(compose.onAllNodes(hasText("⚙")).fetchSemanticsNodes().isEmpty())
        tap("☰"); tap("Stats"); shows("days active")
        tap("☰"); tap("Dictionary"); shows("No dictionary is installed.")
    }

    @Test fun launchExtrasOpenWhatTheyName() {
        val extras = Intent()
            .putExtra(MainActivity.EXTRA_TAB, MainTab.Settings.name)
            .putExtra(MainActivity.EXTRA_SETTINGS_SECTION, SettingsSection.Dictionary.name)
        // A named tab passes over the first-run tour.
        val main = launchMain(extras, firstRun = true)
        shows("No dictionary is installed.")
        main.newIntent(
            Intent(app, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_TAB, MainTab.Words.name)
                .putExtra(MainActivity.EXTRA_SEARCH, "食べる"),
        )
        shows("No words match.")
        compose.onNode(hasSetTextAction() and hasText("食べる")).assertExists()
        main.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, MainTab.Stats.name))
        shows("days active")
    }
}
