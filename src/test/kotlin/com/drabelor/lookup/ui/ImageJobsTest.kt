package com.drabelor.lookup.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import com.drabelor.lookup.AppTest
import com.drabelor.lookup.R
import com.drabelor.lookup.account.signInByEmail
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job J17 (a page image read into bubbles), from the app's own entry points. */
@RunWith(RobolectricTestRunner::class)
class ImageJobsTest : AppTest() {

    /** A page in the pages folder, as the picker leaves it, whose JPEG comment stands in for its [text]. */
    private fun page(text: String): File {
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val comment = text.toByteArray()
        val segment = byteArrayOf(0xFF.toByte(), 0xFE.toByte(), ((comment.size + 2) shr 8).toByte(), (comment.size + 2).toByte())
        return File(pagesFolder(app).apply { mkdirs() }, "picked.jpg")
            .apply { writeBytes(jpeg.copyOfRange(0, 2) + segment + comment + jpeg.copyOfRange(2, jpeg.size)) }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aPickedPageIsReadAfterItsPriceIntoBubblesToStepListAndLookUp() {
        installDictionary()
        val credits = app.account.signInByEmail("reader@example.com").credits!!.free
        Robolectric.buildActivity(LookupActivity::class.java, LookupActivity.readPageIntent(app, page("本を食べる\n水を飲む")))
            .setup()
        waitForText("Read this page?")
        compose.onNodeWithText("3 credits").performClick()
        waitForText("Show text")
        compose.onNodeWithText("Show text").performClick()
        waitForText("水を飲む")
        compose.onNodeWithText("水を飲む").performClick()
        waitForText("2 / 2")
        compose.onNodeWithContentDescription("Previous passage").performClick()
        waitForText("1 / 2")
        // A tap on the bubble's first word, 本.
        compose.onNodeWithText("本を食べる").performTouchInput { click(centerLeft + Offset(1f, 0f)) }
        waitForText("Tap the word again to clear 本")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("book"))
        assertEquals(credits - 3, app.account.status.value.credits?.free)
    }

    @Test
    fun aPageWithNoTextIsReadWithoutTheNoticeOnceItsPriceWasAcceptedAndSaysSo() {
        val credits = app.account.signInByEmail("blank@example.com").credits?.free
        app.settings.confirmOcrNotice(3)
        Robolectric.buildActivity(LookupActivity::class.java, LookupActivity.readPageIntent(app, page(""))).setup()
        waitForText("No text found on this page.")
        assertEquals(credits, app.account.status.value.credits?.free)
    }

    @Test
    fun aSignedOutReaderIsAskedToSignInAndTakenToTheAccount() {
        app.settings.confirmOcrNotice(3)
        Robolectric.buildActivity(LookupActivity::class.java, LookupActivity.readPageIntent(app, page("本"))).setup()
        waitForText("Sign in")
        compose.onNodeWithText("Sign in").performClick()
        assertEquals(SettingsSection.Sync.name, shadowOf(app).nextStartedActivity.getStringExtra(MainActivity.EXTRA_SETTINGS_SECTION))
    }

    @Test
    fun aPhotoWithNoCameraAppSaysSoAndCloses() {
        shadowOf(app).checkActivities(true)
        // FileProvider keeps its folders in a static cache, which may still hold an earlier test's data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val activity = Robolectric.buildActivity(TakePhotoActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.image_no_camera), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
