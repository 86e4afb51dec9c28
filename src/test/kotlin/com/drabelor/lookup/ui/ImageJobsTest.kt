/*
 * Feeds drawn page images into LookupActivity as a picked image and as a share, and checks the
 * reading of the text, its credit price, and the sign-in and camera fallbacks. page draws the
 * given lines to a PNG in the cache folder and returns its file URI. share wraps such a URI in an
 * ACTION_SEND intent.
 */
package com.drabelor.lookup.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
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
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** A page image read into bubbles, from the app's own entry points. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pages are drawn and decoded
class ImageJobsTest : AppTest() {

    /** An image file of a page with [lines] ([AppTest.drawPage]). */
    private fun page(vararg lines: String): Uri {
        // Each call overwrites the same file, so only the latest page is kept.
        val file = File(app.cacheDir, "page.png")
        file.outputStream().use { drawPage(*lines).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** The popup opened by an image shared from another app. */
    private fun share(page: Uri) = Robolectric.buildActivity(
        LookupActivity::class.java,
        Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, page),
    ).setup()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aPagePickedInThePopupIsReadAfterItsPriceIntoBubblesToStepListAndLookUp() {
        installDictionary()
        // The balance after sign-in, the base for the final credit check.
        val credits = app.account.signInByEmail("reader@example.com").credits!!.free
        val popup = Robolectric.buildActivity(
            LookupActivity::class.java,
            Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "本"),
        ).setup()
        compose.onNodeWithText("Attach screenshot").performClick()
        compose.onNodeWithText("Choose image").performClick()
        val picker = shadowOf(popup.get())
        // Delivers the picker's result by hand, answering the intent the popup started with the
        // drawn two-line page.
        picker.receiveResult(picker.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(page("本を食べる", "水を飲む")))
        waitForText("Read text in image")
        compose.onNodeWithText("Read text in image").performClick()
        // The page, prepared, opens in the popup.
        waitFor { picker.peekNextStartedActivity()?.component?.className == LookupActivity::class.java.name }
        // The prepared page reaches the open popup as a new intent rather than as a second
        // activity.
        popup.newIntent(picker.nextStartedActivity)
        waitForText("Read this page?")
        // Accepting the three-credit price starts the reading.
        compose.onNodeWithText("3 credits").performClick()
        waitForText("Show text")
        compose.onNodeWithText("Show text").performClick()
        waitForText("水を飲む")
        compose.onNodeWithText("水を飲む").performClick()
        // Picking the second passage shows its position as 2 / 2; Previous steps back to 1 / 2.
        waitForText("2 / 2")
        compose.onNodeWithContentDescription("Previous passage").performClick()
        waitForText("1 / 2")
        // A tap on the bubble's first word, 本.
        compose.onNodeWithText("本を食べる").performTouchInput { click(centerLeft + Offset(1f, 0f)) }
        waitForText("Tap the word again to clear 本")
        // The dictionary result for 本 must list the gloss "book", scrolled into view to prove it
        // is there.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("book"))
        // A credit for the popup's translation of 本, three for the page.
        assertEquals(credits - 1 - 3, app.account.status.value.credits?.free)
    }

    @Test
    fun aSharedPageWithNoTextIsReadWithoutTheNoticeOnceItsPriceWasAcceptedAndSaysSo() {
        val credits = app.account.signInByEmail("blank@example.com").credits?.free
        // Marks the 3-credit notice as accepted, so the share reads the page without asking.
        app.settings.confirmOcrNotice(3)
        share(page())
        waitForText("No text found on this page.")
        // A page with no text leaves the balance unchanged.
        assertEquals(credits, app.account.status.value.credits?.free)
    }

    @Test
    fun aSignedOutReaderIsAskedToSignInAndTakenToTheAccount() {
        app.settings.confirmOcrNotice(3)
        share(page("本"))
        // Signed out, the popup offers sign-in, which opens MainActivity at the Sync settings
        // section.
        waitForText("Sign in")
        compose.onNodeWithText("Sign in").performClick()
        assertEquals(SettingsSection.Sync.name, shadowOf(app).nextStartedActivity.getStringExtra(MainActivity.EXTRA_SETTINGS_SECTION))
    }

    @Test
    fun aPhotoWithNoCameraAppSaysSoAndCloses() {
        // Starting an activity now fails when nothing handles it, which is the no-camera case.
        shadowOf(app).checkActivities(true)
        // FileProvider keeps its folders in a static cache, which may still hold an earlier test's data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val activity = Robolectric.buildActivity(TakePhotoActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.image_no_camera), ShadowToast.getTextOfLatestToast())
        // The activity finishes after showing the toast.
        assertTrue(activity.isFinishing)
    }
}
