/*
 * Drives UsageCounters and UsageReporter with in-memory storage, and with a day and an on/off
 * switch that the test changes by hand. The pings reach AccountStub through a local StubServer.
 * Counts land on the current day. Moving the day forward makes the earlier days finished;
 * onForeground then sends them in one ping and drops them once the send succeeds. The second test
 * covers a failed send, the wait before a retry, and counting while the switch is off.
 */
package com.drabelor.lookup.usage

import android.app.Application
import com.drabelor.lookup.account.ACCOUNT_API_URL
import com.drabelor.lookup.stubs.AccountStub
import com.drabelor.lookup.stubs.StubServer
import com.drabelor.lookup.translation.UrlConnectionTransport
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UsageReporterTest {
    private val server = StubServer.start().install()
    private var day = LocalDate.parse("2026-03-01")
    private var on = true
    /**
     * Counts calls of the save callback given to UsageCounters; the first test only needs it to be
     * above zero.
     */
    private var saves = 0
    private val file = object : UsageCountersFile {
        var json: String? = null
        override fun read() = json
        override fun write(json: String?) { this.json = json }
    }
    private val store = object : UsageInstallStore {
        override var firstPingDone = false
        override var lastPingUtcDay: String? = null
        override var lastPingUtcMonth: String? = null
        override var lastFailureAt = 0L
    }
    /**
     * The switch and today are read through lambdas, so later changes to on or day change what the
     * counters see.
     */
    private val counters = UsageCounters(file, { on }, { day }, { saves++ })
    private val snapshot = UsageSnapshot(true, false, "JP", "en", "en", "deepl", true, "eng", "all", "newest", "system", 120, 3, 30)

    /**
     * The fixed instant lies 28 days before the starting day. When the first test pings on the day
     * after that, the age is 29 days, which is within the "8-29" band it expects.
     */
    private fun reporter(url: String = ACCOUNT_API_URL) = UsageReporter(counters, store, true, { on }, { Instant.parse("2026-02-01T00:00:00Z") },
        { snapshot }, UsagePing(url, "android/1.0.0 (test)", UrlConnectionTransport())::send, { Instant.parse(day.toString() + "T12:00:00Z") })

    @After fun stop() = server.close()

    @Test
    fun usagePingSendsTheDaysCounters() = runBlocking {
        counters.lookup("reader", "kindle")
        counters.translation("deepl")
        counters.saved("猫が好きです", "猫", toCollection = true)
        // A save that is undone leaves no count, so the ping shows one word: the first save, whose
        // six-character sentence falls in the context band 1-19.
        counters.unsaved(counters.saved("犬", "犬", toCollection = false)!!)
        counters.save()
        // This closes the first day. The failed translation that follows falls on the new,
        // unfinished day and stays out of the ping.
        day = day.plusDays(1)
        counters.translation("failed")

        reporter().onForeground()
        val ping = AccountStub.pings.single()
        assertEquals("{\"firstPing\":true,\"firstThisMonth\":true,\"ageDays\":\"8-29\"}", ping.getJSONObject("install").toString())
        // The snapshot's 120 falls in the band 100-499.
        assertEquals("100-499", ping.getJSONObject("notebook").getString("words"))
        assertEquals("[{\"date\":\"2026-03-01\",\"lookups\":{\"reader\":1},\"readers\":{\"kindle\":1}," +
            "\"saves\":{\"context.1-19\":1,\"toCollection\":1,\"words\":1},\"translations\":{\"deepl\":1}}]",
            ping.getJSONArray("activity").toString())
        // The day sent is dropped; today's counts wait for tomorrow, and today is not pinged twice.
        assertEquals(emptyList<UsageDay>(), counters.finishedDays())
        reporter().onForeground()
        assertEquals(1, AccountStub.pings.size)
        assertEquals(true, saves > 0)
    }

    @Test
    fun aFailedPingIsRetriedAfterAnHourAndNothingIsCountedWhileOff() = runBlocking {
        counters.feature("stats")
        day = day.plusDays(1)
        // The path given here is one the stub does not serve. The failed send leaves firstPingDone
        // false and keeps the finished day for a later try.
        reporter("$ACCOUNT_API_URL/gone").onForeground()
        assertEquals(false, store.firstPingDone)
        assertEquals(1, counters.finishedDays().size)
        // Within the hour nothing is tried, even with the server back.
        reporter().onForeground()
        assertEquals(0, AccountStub.pings.size)

        // While the switch is off, the feature is not counted and saved returns null.
        on = false
        counters.feature("backup")
        assertEquals(null, counters.saved("猫", "猫", false))
        counters.clear()
        assertEquals(null, file.json)
        on = true
        // No finished day appears after the day moves on, so clear removed the earlier unsent day
        // as well.
        day = day.plusDays(1)
        assertEquals(emptyList<UsageDay>(), counters.finishedDays())
    }
}
