package com.drabelor.lookup.ui

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.drabelor.lookup.AppTest
import com.drabelor.lookup.account.AccountStatus
import com.drabelor.lookup.stubs.AccountStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs J18, J19, J21, J22, J23 and J25 run from the app's start through its screens, with the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : AppTest() {
    private fun openSection(section: SettingsSection) = launchMain(
        Intent().putExtra(MainActivity.EXTRA_TAB, MainTab.Settings.name)
            .putExtra(MainActivity.EXTRA_SETTINGS_SECTION, section.name),
    )

    private fun click(text: String) = compose.onNodeWithText(text)
        .also { node -> runCatching { node.performScrollTo() } }.performClick()

    private fun waitForText(text: String, seconds: Int = 10) =
        waitFor(seconds) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun dump() {
        val roots = compose.onAllNodes(androidx.compose.ui.test.isRoot())
        for (i in 0 until roots.fetchSemanticsNodes().size) println("DUMP " + roots[i].printToString())
    }

    /** Signs in by email from the account section with the code the stand-in logged. */
    private fun signIn(email: String) {
        waitForText("Sign in with email")
        click("Sign in with email")
        compose.onNode(hasSetTextAction()).performTextInput(email)
        click("Send code")
        waitForText("We sent a code")
        compose.onNode(hasSetTextAction()).performTextInput(AccountStub.code(email)!!)
        click("Verify")
        waitForText("Signed in as $email")
    }

    @Test
    fun j18EmailSignInSignOutAndDeleteWhileGoogleSignInIsUnavailable() {
        openSection(SettingsSection.Sync)
        // No Play services under Robolectric: the account offers email only, and sync's Google sign-in fails.
        waitForText("Google sign-in needs Google Play services.")
        click("Sign in with Google")
        waitForText("is not available on this device")
        assertFalse(app.sync.isSignedIn())

        signIn("learner@example.com")
        click("Sign out")
        waitForText("Sign in with email")
        assertEquals(AccountStatus.State.SIGNED_OUT, app.account.status().state)

        signIn("learner@example.com")
        click("Delete account")
        click("Delete")
        waitForText("Account deleted.")
        assertEquals(AccountStatus.State.SIGNED_OUT, app.account.status().state)
    }
}
