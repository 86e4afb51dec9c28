/*
 * Runs Drive sync end to end from the app's sync settings. The network is reported as connected
 * and validated, and WorkManager is bound to this test's app, both before launch, so that the work
 * queued by sign-in and by "Sync now" actually runs. `tabletSaves` builds a second notebook
 * database in its own directory with its own sync engine and state. It pushes one word to the
 * Drive store for the same account. The app's next sync then merges that word and reports the
 * other device by its name. The companion sets the `lookup.syncAuthorizer` property before any
 * test in the class runs and clears it after the last one.
 */
package com.drabelor.lookup.ui

import android.content.ContextWrapper
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.impl.WorkManagerImpl
import com.drabelor.lookup.AppTest
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntrySource
import com.drabelor.lookup.notebook.NotebookDatabase
import com.drabelor.lookup.notebook.ScreenshotStore
import com.drabelor.lookup.notebook.Timestamps
import com.drabelor.lookup.stubs.DriveStub
import com.drabelor.lookup.stubs.StubSyncAuthorizer
import com.drabelor.lookup.sync.DatabaseSyncNotebook
import com.drabelor.lookup.sync.DriveStore
import com.drabelor.lookup.sync.MemorySyncStateStore
import com.drabelor.lookup.sync.SyncEngine
import com.drabelor.lookup.sync.SyncState
import com.drabelor.lookup.sync.UrlConnectionTransport
import java.io.File
import java.util.UUID
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** Drive sync from the app's start, with the stand-in authorizer handed in through `lookup.syncAuthorizer`. */
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest : AppTest() {
    private fun waitForText(text: String) =
        waitFor { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * `performScrollTo` throws when the node has no scrollable ancestor, so the scroll is tried
     * and its failure ignored before the click.
     */
    private fun click(text: String) = compose.onNodeWithText(text)
        .also { node -> runCatching { node.performScrollTo() } }.performClick()

    /** Another phone of the same Google account saves [word] and syncs it up, as the app's sync engine does. */
    private fun tabletSaves(word: String) {
        // Redirecting `getDatabasePath` puts this database under "tablet/" in the app's files
        // directory, apart from the app's own notebook; `mkdirs` creates that folder first.
        val notebook = NotebookDatabase(object : ContextWrapper(app) {
            override fun getDatabasePath(db: String) = File(app.filesDir, "tablet/$db").also { it.parentFile!!.mkdirs() }
        }).apply { ensureInbox() }
        // One timestamp is used for both the created and the updated time.
        Timestamps.now().let {
            // The word spans the start of the passage, from offset 0 to its length: "猫" gives
            // "猫を見た" with range 0 to 1.
            notebook.insertEntry(Entry(UUID.randomUUID().toString(), "inbox", "${word}を見た", word, 0, word.length,
                "a gloss", null, it, it, EntrySource("novel")))
        }
        // A fresh sync state named "Tablet", the name that the app's screen and toast later show.
        val state = MemorySyncStateStore(SyncState.parse(null, "Tablet"))
        val screenshots = ScreenshotStore(File(app.filesDir, "tablet/screenshots"))
        // Syncs once, right away on the test thread, with a token for the same account the app
        // signs in with, so both sides reach the same Drive data.
        SyncEngine(DatabaseSyncNotebook(notebook, "1.0.0", screenshots) { emptyList() }, state, "android")
            .sync(DriveStore(UrlConnectionTransport(), { DriveStub.token("learner@example.com") }))
        // Closes the second database once its sync has finished.
        notebook.close()
    }

    /** WorkManager runs network work only on a connected, validated network, which Robolectric reports once told. */
    private fun onValidatedNetwork() {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        // Reports an active Wi-Fi network that is connected.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Adds the validated capability to the active network.
        connectivity.setNetworkCapabilities(manager.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
    }

    /** WorkManager outlives a test's Application under Robolectric: bind it to this one, as a fresh process would. */
    private fun workManagerOfThisApp() = WorkManagerImpl.setDelegate(WorkManagerImpl(app, app.workManagerConfiguration))

    @Test
    fun syncNowRunsTheWorkerAndShowsTheMerge() {
        onValidatedNetwork()
        workManagerOfThisApp()
        // The extras open Settings directly at the sync section.
        launchMain(Intent().putExtra(MainActivity.EXTRA_TAB, MainTab.Settings.name)
            .putExtra(MainActivity.EXTRA_SETTINGS_SECTION, SettingsSection.Sync.name))
        click("Sign in with Google")
        waitForText("Syncing with learner@example.com")
        // Signing in queues the first run.
        waitForText("Last synced")
        tabletSaves("猫")
        click("Sync now")
        // The worker's run merges the tablet's word, lists the tablet and tells of the merge.
        waitFor { app.notebook.listEntries().any { it.keyWord == "猫" } }
        waitForText("Tablet")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // The toast counts the tablet's one new word as added.
        assertEquals("Synced with Tablet: 1 added, 0 updated, 0 deleted.", ShadowToast.getTextOfLatestToast())
    }

    companion object {
        @BeforeClass @JvmStatic fun standInAuthorizer() {
            // Set in `@BeforeClass`, before the app is built for any test in this class.
            System.setProperty("lookup.syncAuthorizer", StubSyncAuthorizer::class.java.name)
        }

        @AfterClass @JvmStatic fun dropAuthorizer() {
            // Cleared after the class so that later test classes build the app without it.
            System.clearProperty("lookup.syncAuthorizer")
        }
    }
}
