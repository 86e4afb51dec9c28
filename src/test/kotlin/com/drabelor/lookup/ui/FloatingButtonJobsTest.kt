/*
 * Follows the floating lookup button from MainActivity's start, through its service, to the lookup
 * popup. The setting alone is not enough: without the overlay permission the start turns it off.
 * With the permission, a return to the foreground starts FloatingButtonService. The test clicks
 * the service's overlay view and opens the popup it starts. It then turns the setting off and
 * checks that the service stops itself.
 */
package com.drabelor.lookup.ui

import android.os.Looper
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.drabelor.lookup.AppTest
import com.drabelor.lookup.R
import com.drabelor.lookup.account.signInByEmail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The floating lookup button from the app's start. A class of its own: its app is the first of the test
 * process, whose lifecycle (AppTest) follows this app's activities.
 */
@RunWith(RobolectricTestRunner::class)
class FloatingButtonJobsTest : AppTest() {
    @Test
    fun theButtonIsForgottenOnStartWithoutTheOverlayPermissionAndComesBackWithItToOpenThePopup() {
        app.account.signInByEmail("reader@example.com")
        app.settings.setFloatingButtonEnabled(true)
        val main = launchMain()
        // Without overlay permission the start clears the setting and starts no service.
        assertFalse(app.settings.floatingButtonEnabled.value)
        assertNull(shadowOf(app).nextStartedService)
        app.settings.setFloatingButtonEnabled(true)
        ShadowSettings.setCanDrawOverlays(true)
        backgroundAndBack(main)
        val started = shadowOf(app).nextStartedService
        assertEquals(FloatingButtonService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(FloatingButtonService::class.java, started).create()
        // The button is the only TextView the service added to the window manager.
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.filterIsInstance<TextView>().single().performClick()
        val popup = shadowOf(app).nextStartedActivity
        assertEquals(LookupActivity::class.java.name, popup.component?.className)
        Robolectric.buildActivity(LookupActivity::class.java, popup).setup()
        // Makes starting an activity fail when nothing resolves the intent.
        shadowOf(app).checkActivities(true)
        compose.onNodeWithText("Listen").performClick()
        // Listen answers with the ocr_unavailable toast here.
        assertEquals(app.getString(R.string.ocr_unavailable), ShadowToast.getTextOfLatestToast())
        app.settings.setFloatingButtonEnabled(false)
        // Runs the main looper so the service sees the setting change and stops itself.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }
}
