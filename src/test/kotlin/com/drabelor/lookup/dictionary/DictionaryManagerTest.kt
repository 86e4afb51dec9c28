/*
 * Runs DictionaryManager against a stub server. A download of "eng" ends in the onInstalled
 * callback, which completes a CompletableDeferred the test waits on; scan and lookupSpan are then
 * checked for deinflected matches. The second test loads the manager, asks for a gloss pack and
 * watches the status flow until it shows the checksum error. The server is started for each test
 * and closed after it.
 */
package com.drabelor.lookup.dictionary

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.drabelor.lookup.R
import com.drabelor.lookup.stubs.StubServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DictionaryManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer.start().install()
    private val done = CompletableDeferred<InstallResult>()
    /**
     * The SupervisorJob keeps one failed child job from cancelling the manager's other jobs.
     */
    private val manager = DictionaryManager(context, CoroutineScope(SupervisorJob()), onInstalled = { done.complete(it) })

    @After
    fun stop() = server.close()

    /**
     * Waits up to 60 seconds for the first install result; the deferred completes only once.
     */
    private fun result() = runBlocking { withTimeout(60_000) { done.await() } }

    @Test
    fun downloadFromTheMirrorBuildsTheIndexThatScanDeinflects() {
        manager.download("eng")
        assertEquals(InstallResult.Installed, result())
        val info = manager.status.value.info!!
        // The downloaded dictionary holds 5 entries and comes from the mirror host.
        assertEquals(5, info.entryCount)
        assertTrue(info.sourceUrl!!.startsWith("https://files.notebook-mirror.example/"))

        // Scanning "ケーキを食べた。" from index 4 finds 食べた at 4 to 7; it deinflects to 食べる, so the match
        // is DERIVED.
        val scan = runBlocking { manager.scan("ケーキを食べた。", 4, "eng") }!!
        assertEquals(Triple(4, 7, "食べた"), Triple(scan.start, scan.end, scan.surface))
        val eat = scan.entries.first()
        assertEquals(listOf("食べる", "たべる", "1358280"), listOf(eat.headword, eat.reading, eat.entryId))
        assertEquals(MatchKind.DERIVED, eat.matchKind)
        assertEquals(listOf("to eat"), eat.senses[0].glosses)
        assertEquals(listOf("Ichidan verb", "transitive verb"), eat.senses[0].partOfSpeech)
        assertEquals(listOf("to live on (e.g. a salary)", "to make a living"), eat.senses[1].glosses)
        // Span 0 to 6 is the whole of 「高くない」, brackets included; its first entry reads たかい, the
        // adjective's dictionary form.
        assertEquals("たかい", runBlocking { manager.lookupSpan("「高くない」", 0, 6, "eng") }!!.entries[0].reading)
    }

    @Test
    fun aStandInGlossPackFailsWithTheChecksumError() = runBlocking {
        manager.load()
        // Waits until the first load is done before asking for a pack.
        manager.status.first { !it.loading }
        manager.ensurePack("zh-Hans")
        // Waits for a status with no pack installing and an error set.
        val status = withTimeout(60_000) { manager.status.first { it.packInstalling == null && it.error != null } }
        assertEquals(context.getString(R.string.dictionary_error_pack_checksum), status.error)
        // The failed pack is not listed as installed.
        assertEquals(emptyList<GlossPackInfo>(), status.packs)
    }
}
