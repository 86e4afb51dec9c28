/*
 * Checks that Play credit purchases stay unpaid when Google Play can't be reached under
 * Robolectric. Loading offers gives none and logs two failure tags, and the server refuses a
 * purchase token it can't check, so the free credits stay at 20. The account signs in by email
 * while the test's fields are set up, against a stub server started for each test and closed after
 * it.
 */
package com.drabelor.lookup.billing

import android.app.Application
import com.drabelor.lookup.Settings
import com.drabelor.lookup.account.AccountApiException
import com.drabelor.lookup.account.accountService
import com.drabelor.lookup.account.signInByEmail
import com.drabelor.lookup.stubs.StubServer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PurchasesTest {
    private val server = StubServer.start().install()
    private val app = RuntimeEnvironment.getApplication()
    private val settings = Settings(app)
    /**
     * Signing in during field setup needs the server field above to be installed first, which the
     * field order ensures.
     */
    private val account = accountService(app, settings).apply { signInByEmail("sam@example.com") }

    @After fun stop() = server.close()

    @Test
    fun playCreditsStayUnpaid() = runBlocking {
        val logged = mutableListOf<String>()
        // The log lambda keeps only the tags, in the order they arrive.
        val purchases = CreditPurchases(PlayBillingStore(app), account, GlobalScope) { tag, _ -> logged += tag }
        assertEquals("credits_100", account.status().creditProducts.single().id)
        // Google Play can't be reached here: no pack is priced and nothing is redeemed.
        withTimeout(10_000) { purchases.load() }
        assertEquals(emptyList<CreditOffer>(), purchases.state.value.offers)
        // Both the pack query and the purchase query fail, in that order.
        assertEquals(listOf("credit packs", "credit purchases"), logged)
        // The server refuses a Play token it can't check.
        val refused = assertThrows(AccountApiException::class.java) {
            runBlocking { account.redeemGooglePurchase("credits_100", "token") }
        }
        assertEquals("invalid_purchase", refused.code)
        // The refused token left the starting 20 credits untouched.
        assertEquals(20, account.status().credits?.free)
    }
}
