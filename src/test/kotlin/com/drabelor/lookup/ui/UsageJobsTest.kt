package com.drabelor.lookup.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.drabelor.lookup.AppTest
import com.drabelor.lookup.stubs.AccountStub
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The daily usage ping and the usage switch from the app's start. A class of its own: its app is the
 * first of the test process, whose lifecycle (AppTest) follows this app's activities.
 */
@RunWith(RobolectricTestRunner::class)
class UsageJobsTest : AppTest() {
    @Test
    fun theDaysPingGoesOnStartAndTheUsageSwitchTurnsItOffAndOn() {
        // The About section's one switch is the usage statistics one.
        val usageSwitch = { compose.onNode(isToggleable()).performScrollTo().performClick() }
        // The day of the last ping the stand-in took, as the app keeps it.
        val usage = app.getSharedPreferences("usage", Context.MODE_PRIVATE)
        val pingedOn = { usage.getString("last_ping_utc_day", null) }
        val today = LocalDate.now(ZoneOffset.UTC)
        val main = launchMain(Intent().putExtra(MainActivity.EXTRA_TAB, MainTab.Settings.name)
            .putExtra(MainActivity.EXTRA_SETTINGS_SECTION, SettingsSection.About.name))
        waitFor { pingedOn() == today.toString() }
        usageSwitch()
        assertFalse(app.settings.usageStatsEnabled.value)
        // As on the next day (the last ping's day set back): no ping while the switch is off, one once it is on.
        usage.edit().putString("last_ping_utc_day", today.minusDays(1).toString()).commit()
        backgroundAndBack(main)
        Thread.sleep(1000)
        assertEquals(today.minusDays(1).toString(), pingedOn())
        usageSwitch()
        backgroundAndBack(main)
        waitFor { pingedOn() == today.toString() }
        assertEquals(2, AccountStub.pings.size)
    }
}
