/*
 * Runs simulated phones in one process against a stub server and checks how notebook changes
 * travel between them through sync. Each Device builds its own notebook database, screenshot
 * folder and in-memory sync state under a folder named after it. Each one signs in when it is
 * built and records every merge report it receives. Tests edit one notebook and then call runSync
 * on each device in turn, so what the second device sees depends on the first having run before
 * it. WorkManager is set up once per process with an executor that runs its tasks on the calling
 * thread, so queued work can be inspected right away.
 */
package com.drabelor.lookup.sync

import android.app.Application
import android.content.ContextWrapper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntrySource
import com.drabelor.lookup.notebook.NotebookDatabase
import com.drabelor.lookup.notebook.ScreenshotStore
import com.drabelor.lookup.notebook.Timestamps
import com.drabelor.lookup.stubs.StubServer
import com.drabelor.lookup.stubs.StubSyncAuthorizer
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = StubServer.start().install()
    /**
     * SupervisorJob keeps one failing collector from cancelling the others; close cancels the
     * scope, which ends every device's merged collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // WorkManager is a process-wide singleton and initialize throws if called twice, so it is
        // set up only when an earlier test has not already done so.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
    }

    @After
    fun close() {
        scope.cancel()
        server.close()
    }

    /** One phone: its own notebook database, screenshots and sync state, wired as the app wires them. */
    private inner class Device(
        val name: String,
        transport: HttpTransport = UrlConnectionTransport(),
    ) {
        val notebook = NotebookDatabase(object : ContextWrapper(app) {
            // Redirects the database file to filesDir/<name>/, so two devices in one test keep
            // separate databases instead of opening the same file.
            override fun getDatabasePath(db: String) = File(app.filesDir, "$name/$db").also { it.parentFile!!.mkdirs() }
        }).apply { ensureInbox() }
        /**
         * Starts from a state parsed from nothing, carrying only the device name.
         */
        val state = MemorySyncStateStore(SyncState.parse(null, name))
        /**
         * The lambda gates scheduling: a local change queues work only while the state says signed
         * in.
         */
        val triggers = SyncTriggers(WorkManagerSyncScheduler(app)) { state.get().signedIn }
        val screenshots = ScreenshotStore(File(app.filesDir, "$name/screenshots"))
        /**
         * Each token gets a new DriveStore over this device's transport, so a test can pass its
         * own transport to script the server's answers.
         */
        val sync = SyncService(state, DatabaseSyncNotebook(notebook, "1.0.0", screenshots) { emptyList() }, screenshots,
            StubSyncAuthorizer(), { token -> DriveStore(transport, token) }, triggers, scope)
        val merged = mutableListOf<MergedDevice>()

        init {
            // Wires local edits to the trigger, which
            // aNotebookChangeSchedulesSyncWorkOnlyWhenSignedIn checks through WorkManager.
            notebook.onLocalChange = triggers::notifyChange
            // Unconfined starts the collector at once, so no merge report emitted by a later
            // runSync is missed.
            scope.launch(Dispatchers.Unconfined) { sync.merged.collect { merged += it } }
            // Each device signs in as it is built, so any requests this sends go through the
            // transport before the test body runs.
            runBlocking { sync.beginSignIn() }
        }

        fun save(word: String) = Timestamps.now().let {
            // Each entry gets a random id, the inbox collection, the word inside a short sentence,
            // the span 0 to word.length and the same timestamp passed twice.
            notebook.insertEntry(Entry(UUID.randomUUID().toString(), "inbox", "${word}を見た", word, 0, word.length,
                "a gloss", null, it, it, EntrySource("novel")))
        }

        /**
         * Sorted so assertions do not depend on the database's listing order.
         */
        fun words() = notebook.listEntries().map { it.keyWord }.sorted()
        fun run() = runBlocking { sync.runSync() }
    }

    @Test
    fun aWordSavedOnOnePhoneAppearsOnTheOtherAndItsDeleteFollows() {
        val pixel = Device("Pixel")
        val tablet = Device("Tablet")
        pixel.save("猫")
        // Order matters: the tablet can only receive the word after the pixel has uploaded it in
        // its own run.
        assertEquals(SyncRunResult.OK, pixel.run())
        assertEquals(SyncRunResult.OK, tablet.run())
        assertEquals(listOf("猫"), tablet.words())
        // The tablet records one merge, from Pixel, with one added entry, and its device list
        // holds only Pixel.
        assertEquals(listOf("Pixel" to 1), tablet.merged.map { it.name to it.summary.entries.added })
        assertEquals(listOf("Pixel"), tablet.sync.status.value.devices.map { it.name })

        // Deleting on the pixel and syncing both again must remove the word on the tablet,
        // reported as one deletion in the latest merge.
        pixel.notebook.deleteEntry(pixel.notebook.listEntries().single().id)
        pixel.run()
        tablet.run()
        assertEquals(emptyList<String>(), tablet.words())
        assertEquals(1, tablet.merged.last().summary.entries.deleted)
    }

    @Test
    fun aLargeDeletionWaitsForTheLearnerAndKeepBringsTheWordsBack() {
        val pixel = Device("Pixel")
        val tablet = Device("Tablet")
        repeat(20) { pixel.save("語$it") }
        pixel.run()
        tablet.run()
        // All 20 entries are deleted at once on the pixel; the tablet keeps the words and raises
        // one deletion question naming Pixel and the count 20.
        pixel.notebook.deleteEntries(pixel.notebook.listEntries().map { it.id })
        pixel.run()
        tablet.run()
        assertEquals(20, tablet.words().size)
        val question = tablet.sync.status.value.deletions.single()
        assertEquals("Pixel" to 20, question.deviceName to question.deleted)

        // KEEP clears the question; the tablet's next run and then the pixel's bring all 20 words
        // back to the pixel.
        tablet.sync.resolveDeletion(question.fileId, DeletionChoice.KEEP)
        tablet.run()
        pixel.run()
        assertEquals(emptyList<SyncDeletionStatus>(), tablet.sync.status.value.deletions)
        assertEquals(20, pixel.words().size)
    }

    @Test
    fun aNotebookChangeSchedulesSyncWorkOnlyWhenSignedIn() {
        val pixel = Device("Pixel")
        val work = WorkManager.getInstance(app)
        // Clears work queued while the device was built and signed in, so the check below sees
        // only what the save queues.
        work.cancelAllWork().result.get()
        pixel.sync.signOut()
        pixel.save("犬")
        // Signed out, the change queues nothing under the unique sync work name.
        assertEquals(emptyList<WorkInfo>(), work.getWorkInfosForUniqueWork(WorkManagerSyncScheduler.WORK_NAME).get()
            .filter { it.state == WorkInfo.State.ENQUEUED })
        runBlocking { pixel.sync.beginSignIn() }
        // Cleared again so only work from the next save is counted; that save must leave exactly
        // one enqueued request tagged as a change.
        work.cancelAllWork().result.get()
        pixel.save("鳥")
        val queued = work.getWorkInfosForUniqueWork(WorkManagerSyncScheduler.WORK_NAME).get().single { it.state == WorkInfo.State.ENQUEUED }
        assertEquals(true, SyncReason.CHANGE.id in queued.tags)
    }

    @Test
    fun driveErrorsBecomeTheKindTheSettingsShow() {
        // Each case pairs the expected error kind with the status and body the transport returns;
        // null makes the transport throw an IOException instead.
        val answers = listOf(
            SyncErrorKind.AUTH to (401 to "{}"),
            SyncErrorKind.QUOTA to (403 to """{"error":{"errors":[{"reason":"storageQuotaExceeded"}]}}"""),
            SyncErrorKind.NETWORK to null,
        )
        for ((kind, answer) in answers) {
            val sent = mutableListOf<String>()
            // A device name per case keeps each case's database folder apart.
            val phone = Device("Phone-$kind", object : HttpTransport {
                override fun send(request: HttpRequest): HttpResponse {
                    sent += request.method
                    val (status, body) = answer ?: throw IOException("offline")
                    return HttpResponse(status, null, body.byteInputStream())
                }
            })
            // Drops requests sent during construction and sign-in, so sent counts only those of
            // runSync.
            sent.clear()
            assertEquals(SyncRunResult.FAILED, phone.run())
            assertEquals(kind, phone.sync.status.value.lastError?.kind)
            // A 401 is tried once more with a fresh token before it counts.
            assertEquals(if (kind == SyncErrorKind.AUTH) 2 else 1, sent.size)
        }
    }
}
