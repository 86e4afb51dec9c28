/*
 * Drives the real app through MainActivity and CreditsActivity under Robolectric, with stub
 * account and update servers. A test reaches a settings section by launching MainActivity with tab
 * and section extras. It then acts through Compose nodes found by their text and waits for text
 * that appears later. Sign-in goes either straight through the account service or through the Sync
 * section's dialog, and both use the code the account stub recorded. Robolectric does not run
 * started activities, so the next activity is built from the intent the shadow captured.
 */
package com.drabelor.lookup.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkManager
import com.drabelor.lookup.AppTest
import com.drabelor.lookup.account.AccountStatus
import com.drabelor.lookup.stubs.AccountStub
import com.drabelor.lookup.stubs.UpdateStub
import com.drabelor.lookup.update.UpdateState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Account, credits, updates and settings from the app's start, through its screens, with the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : AppTest() {
    /**
     * Opens MainActivity straight on the settings tab at the given section.
     */
    private fun openSection(section: SettingsSection) = launchMain(
        Intent().putExtra(MainActivity.EXTRA_TAB, MainTab.Settings.name)
            .putExtra(MainActivity.EXTRA_SETTINGS_SECTION, section.name),
    )

    /** The stand-in's offered release outlives a test; the next start finds none. */
    @After fun noRelease() { AccountStub.release = null }

    /**
     * Scrolls first so the node is on screen; runCatching ignores the failure for nodes outside a
     * scrollable container.
     */
    private fun click(text: String) = compose.onNodeWithText(text)
        .also { node -> runCatching { node.performScrollTo() } }.performClick()

    private fun waitForText(text: String, seconds: Int = 10) =
        waitFor(seconds) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Signs in by email through the account service, as the sign-in dialog does. */
    private fun signInByService(email: String) = runBlocking {
        app.account.startEmailSignIn(email, "en")
        // The !! fails the test if the stub holds no code for this email.
        app.account.verifyEmailCode(email, AccountStub.code(email)!!)
    }

    /** Signs in by email from the account section with the code the stand-in logged. */
    private fun signIn(email: String) {
        waitForText("Sign in with email")
        click("Sign in with email")
        // Each step shows a single text field, so the node with a set-text action is the one to
        // fill.
        compose.onNode(hasSetTextAction()).performTextInput(email)
        click("Send code")
        waitForText("We sent a code")
        compose.onNode(hasSetTextAction()).performTextInput(AccountStub.code(email)!!)
        click("Verify")
        waitForText("Signed in as $email")
    }

    @Test
    fun emailSignInSignOutAndDeleteWhileGoogleSignInIsUnavailable() {
        openSection(SettingsSection.Sync)
        // No Play services under Robolectric: the account offers email only, and sync's Google sign-in fails.
        waitForText("Google sign-in needs Google Play services.")
        // The Google button must show the unavailable message and leave sync signed out.
        click("Sign in with Google")
        waitForText("is not available on this device")
        assertFalse(app.sync.isSignedIn())

        signIn("learner@example.com")
        // Signing out returns the section to its signed-out prompt.
        click("Sign out")
        waitForText("Sign in to translate and explain")
        assertEquals(AccountStatus.State.SIGNED_OUT, app.account.status().state)

        signIn("learner@example.com")
        // Deleting needs two clicks: the section's button, then the confirming Delete.
        click("Delete account")
        click("Delete")
        waitForText("Account deleted.")
        assertEquals(AccountStatus.State.SIGNED_OUT, app.account.status().state)
    }

    @Test
    fun creditsListTheStandInsOffersPlayIsUnavailableAndStripeStaysUnpaid() {
        // Signs in without the UI so the credits screen opens with a balance.
        signInByService("buyer@example.com")
        val main = openSection(SettingsSection.Sync)
        click("Get credits")
        // CreditsActivity is built from the intent MainActivity tried to start, and the main
        // activity is paused and stopped as it would be underneath it.
        val credits = Robolectric.buildActivity(CreditsActivity::class.java, shadowOf(main.get()).nextStartedActivity)
        main.pause().stop()
        credits.setup()
        waitForText("500 credits a month")
        compose.onNodeWithText("\$4.99").assertIsDisplayed()
        // The out-of-credits notice stays hidden while the balance is above zero.
        assertEquals(0, compose.onAllNodes(hasText("You have no credits left.")).fetchSemanticsNodes().size)
        click("Packs")
        // Play Billing answers nothing under Robolectric: no Play pack is priced; the card pack is.
        waitForText("Google Play has no packs to offer here.")
        // Buying the card pack stores a purchase id and opens a checkout page on the stub server.
        click("\$1.99")
        waitFor { shadowOf(credits.get()).peekNextStartedActivity() != null }
        assertTrue(app.settings.stripePurchaseId() != null)
        val page = shadowOf(credits.get()).nextStartedActivity.data.toString()
        assertTrue(page, page.startsWith(System.getProperty("lookup.server") + "/checkout/"))
        // Back from the payment page the checkout is settled as unpaid and the balance stays.
        credits.pause().resume()
        // Settling the checkout clears the stored purchase id.
        waitFor { app.settings.stripePurchaseId() == null }
        waitForText("20 credits left")
        assertEquals(20, app.account.status().credits?.free)
    }

    @Test
    fun theUpdateDialogOffersTheNewerReleaseAndTheDownloadIsVerifiedThenRefused() {
        // The app's start schedules exactly one periodic job under the app-update unique name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("app-update").get().count { it.periodicityInfo != null })
        val updates = app.updates!!
        // The start's own check finds nothing before the stand-in offers a release.
        waitFor { updates.state.value == UpdateState.UpToDate }
        // Only now does the stub offer a newer release, which the manual check then finds.
        UpdateStub.offer()
        openSection(SettingsSection.About)
        click("Check again")
        waitForText("Lookup 1.1.0 is available.")
        click("Update")
        waitForText("The update failed.")
        // The sha256 matched; Robolectric reads no APK, so the code refuses it as unreadable.
        val refusals = ShadowLog.getLogsForTag("Notebook").map { it.msg }.filter { it.startsWith("Refused the update") }
        assertEquals(listOf("Refused the update: unreadable APK"), refusals)
    }

    @Test
    fun aDownloadWhoseSha256DoesNotMatchIsRefusedBeforeItIsRead() {
        val updates = app.updates!!
        waitFor { updates.state.value == UpdateState.UpToDate }
        UpdateStub.offer()
        // Overwrites the offered digest, which the download is expected to fail against; the
        // manual check refreshes the state so the section offers Download directly.
        AccountStub.release!!.put("sha256", "0".repeat(64))
        runBlocking { updates.check(manual = true) }
        openSection(SettingsSection.About)
        click("Download")
        waitForText("The update failed.")
        assertTrue(ShadowLog.getLogsForTag("Notebook").any { it.msg == "Refused the update: sha256 mismatch" })
    }

    @Test
    fun eachSettingsSectionOpensFromTheDrawerAndAThemeChangeShowsAtOnce() {
        val main = openSection(SettingsSection.Appearance)
        // Reads the window background's luminance: above 0.5 means a light theme, below means a
        // dark one.
        val background = { Color.luminance((main.get().window.decorView.background as ColorDrawable).color) }
        assertTrue(background() > 0.5f)
        click("Dark")
        // Waits for the recomposition that repaints the window before reading it again.
        compose.waitForIdle()
        assertTrue(background() < 0.5f)
        click("Side menu")
        // For each section: go back, open the drawer, pick the section's tab entry, then wait
        // until its label shows without a click action, as a title.
        SettingsSection.entries.forEach { section ->
            val label = app.getString(section.labelRes)
            click("‹")
            click("☰")
            compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
                .performScrollTo().performClick()
            waitFor { compose.onAllNodes(hasText(label) and !hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
