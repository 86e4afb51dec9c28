package com.drabelor.lookup.report

import android.app.Application
import com.drabelor.lookup.account.Explanation
import com.drabelor.lookup.account.accountService
import com.drabelor.lookup.account.signInByEmail
import com.drabelor.lookup.dictionary.EntryResult
import com.drabelor.lookup.dictionary.MatchKind
import com.drabelor.lookup.dictionary.SenseResult
import com.drabelor.lookup.stubs.AccountStub
import com.drabelor.lookup.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReportSnapshotTest {
    private val server = StubServer.start().install()

    @After fun stop() = server.close()

    private val entries = List(80) { i ->
        EntryResult("$i", "見る$i", "みる", MatchKind.DERIVED, "見た", List(8) { s ->
            SenseResult(s, List(4) { "to see, to look, to watch, to observe ($i.$s.$it)" }, "eng", listOf("v1"), emptyList())
        }, listOf("見た"))
    }

    private val input = LookupReportInput(
        ReportApp("1.0.0", 10, "en"), ReportDevice("15", 35, "Pixel"), ReportSurface.POPUP, ReportSource("reader"),
        ReportPassage("見た".repeat(1000), 0, 2, edited = false), ReportScan(true, 0, 2, "見た", entries),
        ReportDictionary("2026-01-01", null, 200_000, "eng"),
        ReportTranslation(true, "done", "deepl", null, null, "en", "saw ".repeat(1000), null),
        ReportExplanation("done", "見る", Explanation("to see ".repeat(300), "", ""), null),
    )

    @Test
    fun aReportIsSentWithItsSnapshotTrimmedToTheLimit() = runBlocking {
        val snapshot = buildReportSnapshot(input)
        assertTrue(snapshotBytes(snapshot) <= REPORT_SNAPSHOT_BUDGET)
        assertEquals(true, snapshot.getBoolean("trimmed"))
        val scan = snapshot.getJSONObject("scan")
        assertEquals(80, scan.getInt("entryCount"))
        assertEquals(80, scan.getInt("entriesOmitted") + scan.getJSONArray("entries").length())
        // Nothing was dropped but entries: the whole translation is still there.
        assertEquals(4000, snapshot.getJSONObject("translation").getString("text").length)

        val account = accountService(RuntimeEnvironment.getApplication()).apply { signInByEmail("rin@example.com") }
        val id = account.sendReport("lookup", "  Wrong reading  ", snapshot, listOf(byteArrayOf(-1, -40, -1, -39)))
        val sent = AccountStub.reports.single()
        assertEquals(id, sent.getString("reportId"))
        assertEquals("Wrong reading", sent.getString("description"))
        assertEquals(snapshot.toString(), sent.getJSONObject("snapshot").toString())
        assertEquals(1, sent.getJSONArray("images").length())
    }

    @Test
    fun partsLeftOutAreNotSentAndLaterStagesCutTextWhenEntriesAreNotEnough() {
        val bare = buildReportSnapshot(input, ReportParts(passage = false, results = false, translation = false))
        assertEquals(listOf("app", "device", "dictionary", "source", "surface", "version"), bare.keys().asSequence().sorted().toList())

        val tight = buildReportSnapshot(input, ReportParts(results = false), maxBytes = 4000)
        assertEquals(1000, tight.getJSONObject("translation").getString("text").length)
        assertEquals(true, tight.getJSONObject("explanation").isNull("text"))
        assertEquals(true, tight.getJSONObject("passage").getBoolean("cut"))
    }
}
