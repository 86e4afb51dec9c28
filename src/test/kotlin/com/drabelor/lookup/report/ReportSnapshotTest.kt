/*
 * Checks that buildReportSnapshot keeps a lookup report within its byte budget. The input is far
 * too large: 80 entries of 8 senses each, a 2000-character passage, a 4000-character translation
 * and a 2100-character explanation. Scan entries are dropped first, and when that is not enough
 * under a tighter limit, text is cut. ReportParts leaves whole sections out of the snapshot.
 */
package com.drabelor.lookup.report

import android.app.Application
import com.drabelor.lookup.account.Explanation
import com.drabelor.lookup.dictionary.EntryResult
import com.drabelor.lookup.dictionary.MatchKind
import com.drabelor.lookup.dictionary.SenseResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReportSnapshotTest {
    /**
     * Each entry has 8 senses of 4 long glosses, so the entries alone go well past the budget.
     */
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
    fun aReportsSnapshotIsTrimmedToTheLimit() {
        val snapshot = buildReportSnapshot(input)
        assertTrue(snapshotBytes(snapshot) <= REPORT_SNAPSHOT_BUDGET)
        assertEquals(true, snapshot.getBoolean("trimmed"))
        val scan = snapshot.getJSONObject("scan")
        assertEquals(80, scan.getInt("entryCount"))
        // Kept and omitted entries add up to all 80, so the full count survives the trim.
        assertEquals(80, scan.getInt("entriesOmitted") + scan.getJSONArray("entries").length())
        // Nothing was dropped but entries: the whole translation is still there.
        assertEquals(4000, snapshot.getJSONObject("translation").getString("text").length)
    }

    @Test
    fun partsLeftOutAreNotSentAndLaterStagesCutTextWhenEntriesAreNotEnough() {
        val bare = buildReportSnapshot(input, ReportParts(passage = false, results = false, translation = false))
        // With passage, results and translation turned off, only these six keys are left.
        assertEquals(listOf("app", "device", "dictionary", "source", "surface", "version"), bare.keys().asSequence().sorted().toList())

        // With results off there are no entries to drop, so the 4000-byte limit is met by cutting
        // the translation from 4000 to 1000 characters, setting the explanation text to null and
        // marking the passage as cut.
        val tight = buildReportSnapshot(input, ReportParts(results = false), maxBytes = 4000)
        assertEquals(1000, tight.getJSONObject("translation").getString("text").length)
        assertEquals(true, tight.getJSONObject("explanation").isNull("text"))
        assertEquals(true, tight.getJSONObject("passage").getBoolean("cut"))
    }
}
