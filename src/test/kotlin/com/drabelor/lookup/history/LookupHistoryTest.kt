/*
 * Checks LookupHistory on a JSON file in a temp directory, with a clock that moves forward on each
 * call so every record is newer than the one before. The first test covers record, pin, remove,
 * re-record, reading back through a new instance, and clear. The second checks the limit on
 * unpinned entries.
 */
package com.drabelor.lookup.history

import android.app.Application
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LookupHistoryTest {
    private val file = File(Files.createTempDirectory("history").toFile(), "lookup-history.json")
    /**
     * The clock returns now and then adds one, giving 1000, 1001 and so on, so records are
     * strictly ordered.
     */
    private var now = 1_000L

    /**
     * onImagesDropped collects each set of image names the history lets go.
     */
    private fun history(dropped: MutableList<Set<String>> = mutableListOf()) =
        LookupHistory(AtomicLookupHistoryFile(file), clock = { now++ }, onImagesDropped = { dropped += it })

    @Test
    fun recordsPinsRemovesAndReadsBackInOrder() {
        val dropped = mutableListOf<Set<String>>()
        val history = history(dropped)
        history.record("食べた", 0, 2, null, null, "inbox")
        history.record("見る", 0, 1, "shot.png", null, null)
        history.record("行く", null, null, null, null, null)
        // Entry ids take the form "text:" plus the passage.
        history.setPinned("text:食べた", true)
        history.remove("text:行く")
        // Re-recording 見る without an image replaces the old entry and reports shot.png as dropped.
        history.record("見る", 0, 2, null, null, null) // re-record replaces, drops its image

        // The pinned 食べた lists before 見る, even though 見る was recorded later.
        assertEquals(listOf("食べた", "見る"), history.entries.value.map { it.passage })
        assertEquals(listOf(setOf("shot.png")), dropped)

        // A new instance reading the same file gets back the order, pins, span end and collection.
        val loaded = history().apply { load() }.entries.value
        assertEquals(listOf("食べた", "見る"), loaded.map { it.passage })
        assertEquals(listOf(true, false), loaded.map { it.pinned })
        assertEquals(2, loaded[1].end)
        assertEquals("inbox", loaded[0].collectionId)

        // clear keeps pinned entries; only once 食べた is unpinned does clear leave an empty file
        // that reads back as null.
        history.clear()
        assertEquals(listOf("食べた"), history().apply { load() }.entries.value.map { it.passage })
        history.setPinned("text:食べた", false)
        history.clear()
        assertNull(AtomicLookupHistoryFile(file).read())
    }

    @Test
    fun keepsOnlyTheNewestUnpinnedPastTheLimit() {
        val history = LookupHistory(AtomicLookupHistoryFile(file), clock = { now++ }, limit = 2)
        history.record("一", null, null, null, null, null)
        history.setPinned("text:一", true)
        for (word in listOf("二", "三", "四")) history.record(word, null, null, null, null, null)
        // The limit of 2 counts only unpinned entries: pinned 一 stays, the oldest unpinned 二 is
        // dropped, and the rest list pinned first, then newest first.
        assertEquals(listOf("一", "四", "三"), history.entries.value.map { it.passage })
    }
}
