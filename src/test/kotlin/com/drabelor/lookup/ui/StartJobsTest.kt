package com.drabelor.lookup.ui

import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.service.quicksettings.IQSService
import android.service.quicksettings.TileService
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.android.internal.statusbar.IStatusBarService
import com.drabelor.lookup.AppTest
import com.drabelor.lookup.NavigationStyle
import com.drabelor.lookup.sync.SyncWorker
import com.drabelor.lookup.update.UpdateWorker
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** The app's start, its first-run setup tour with the quick settings tile, its tabs and its launch extras. */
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

    /** A stand-in for the system's side of a binder interface, handing each call's name and arguments to [call]. */
    private inline fun <reified T> system(crossinline call: (String, Array<Any?>) -> Unit) =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> call(m.name, a ?: arrayOf()); null } as T

    @Test fun setupTourAsksForTheTileWhoseTapOpensTheEmptyPopup() {
        var asked: Array<Any?>? = null
        ShadowServiceManager.addBinderService(Context.STATUS_BAR_SERVICE, IStatusBarService::class.java,
            system<IStatusBarService> { name, args -> if (name == "requestAddTile") asked = args })
        launchMain(firstRun = true)
        while (compose.onAllNodes(hasText("Next")).fetchSemanticsNodes().isNotEmpty()) tap("Next")
        shows("Look up from any app")
        tap("Add the quick settings tile")
        assertEquals(ComponentName(app, LookupTileService::class.java), asked!![0])
        // The system binds the tile with its quick settings service, which starts what a tap hands it.
        var popup: PendingIntent? = null
        val qs = system<IQSService> { name, args -> if (name == "startActivity") popup = args[1] as PendingIntent }
        val binder = Bundle().apply { putBinder(TileService.EXTRA_SERVICE, Binder().apply { attachInterface(qs, IQSService::class.java.name) }) }
        Robolectric.buildService(LookupTileService::class.java, Intent().putExtras(binder)).create().bind().get().onClick()
        popup!!.send()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LookupActivity::class.java.name, started.component?.className)
        // The empty popup offers what was copied.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "食べた"))
        Robolectric.buildActivity(LookupActivity::class.java, started).setup()
        shows("Look up copied text")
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
