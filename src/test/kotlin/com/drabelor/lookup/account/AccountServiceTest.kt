/*
 * Builds an AccountService as the app does, with its session and state JSON kept in Settings, a
 * fixed device and no Google sign-in, and runs it against a stub server started for each test.
 * signInByEmail runs the two email steps, taking the code the stub recorded for that address. The
 * tests cover sign-in, restoring a session, adding an email, sign-out and deletion, a NotebookAI
 * explanation answered again from the cache, and a page reader that spends credits until the
 * server refuses.
 */
package com.drabelor.lookup.account

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import com.drabelor.lookup.AppTest
import com.drabelor.lookup.Settings
import com.drabelor.lookup.dictionary.EntryResult
import com.drabelor.lookup.dictionary.MatchKind
import com.drabelor.lookup.dictionary.SenseResult
import com.drabelor.lookup.stubs.AccountStub
import com.drabelor.lookup.stubs.StubServer
import com.drabelor.lookup.translation.NotebookAiExplainer
import com.drabelor.lookup.translation.NotebookAiReader
import com.drabelor.lookup.translation.TranslationLanguage
import com.drabelor.lookup.translation.TranslationTerms
import com.drabelor.lookup.translation.UrlConnectionTransport
import com.drabelor.lookup.translation.senseChoices
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The account service as the app builds it, against the stand-in through `lookup.server`. */
internal fun accountService(context: Context, settings: Settings = Settings(context)) = AccountService(
    store = object : AccountStore {
        // Session and state are kept in Settings, so a second service on the same context can
        // restore them, as the first test checks.
        override fun session() = settings.accountSession()
        override fun setSession(token: String?) = settings.setAccountSession(token)
        override fun stateJson() = settings.accountStateJson()
        override fun setStateJson(json: String) = settings.setAccountStateJson(json)
    },
    api = AccountApi(ACCOUNT_API_URL, "android/1.0.0 (test)", UrlConnectionTransport()),
    device = DeviceInfo("Test phone", "android"),
    google = object : AccountGoogle {
        // No Google token is offered, so only email sign-in is used here.
        override fun idToken(): String? = null
        override val isSignedIn = false
    },
)

/**
 * The code is read from AccountStub after startEmailSignIn, and the !! throws if none was recorded
 * for the address.
 */
internal fun AccountService.signInByEmail(email: String) = runBlocking {
    startEmailSignIn(email, "en")
    verifyEmailCode(email, AccountStub.code(email)!!)
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountServiceTest {
    /**
     * Fields start in order, so the server is started and installed before the account field below
     * builds its service.
     */
    private val server = StubServer.start().install()
    private val app = RuntimeEnvironment.getApplication()
    private val account = accountService(app)

    @After fun stop() = server.close()

    @Test
    fun emailSignInGivesASessionAndStatusAndSignOutAndDeleteEndIt() = runBlocking {
        // Signed out, a refresh reads the server's config, which offers email sign-in.
        assertEquals(AccountStatus.State.SIGNED_OUT to true, account.refresh().let { it.state to it.emailSignInAvailable })
        account.startEmailSignIn("mei@example.com", "en")
        val wrong = assertThrows(AccountApiException::class.java) { runBlocking { account.verifyEmailCode("mei@example.com", "000000") } }
        // A wrong code uses up one try: the error carries code_invalid with 4 tries left.
        assertEquals("code_invalid" to 4, wrong.code to wrong.triesLeft)
        account.verifyEmailCode("mei@example.com", AccountStub.code("mei@example.com")!!)

        // A new start restores the stored session.
        val restored = accountService(app).apply { start() }.status()
        assertEquals(AccountStatus.State.CONNECTED, restored.state)
        // A new account starts with 20 free credits.
        assertEquals("mei@example.com" to 20, restored.email to restored.credits?.free)
        assertEquals(SignInMethod.EMAIL, restored.method)
        account.startAddEmail("mei@work.example", "en")
        val added = account.verifyAddEmail("mei@work.example", AccountStub.code("mei@work.example")!!)
        assertEquals(listOf("mei@example.com", "mei@work.example"), added.methods.map { it.email })

        assertEquals(AccountStatus.State.SIGNED_OUT, account.signOut().state)
        account.signInByEmail("mei@example.com")
        // Deleting the account signs out and clears the session kept in Settings.
        assertEquals(AccountStatus.State.SIGNED_OUT, account.deleteAccount().state)
        assertEquals(null, Settings(app).accountSession())
    }

    @Test
    fun explainsAWordAndAnswersItAgainFromTheCache() = runBlocking {
        account.signInByEmail("ken@example.com")
        // A single entry with one sense; senseChoices turns it into the sense requests passed to
        // explain.
        val entry = EntryResult("1", "猫", "ねこ", MatchKind.EXACT, "猫",
            listOf(SenseResult(0, listOf("cat"), "eng", listOf("noun"), emptyList())))
        val explainer = NotebookAiExplainer(account)
        val choices = senseChoices(listOf(entry))
        val explanation = explainer.explain("猫", "ねこ", "猫が好き", TranslationLanguage.EN, senses = choices.map { it.request })

        // The answer holds the language tag, the word, its reading and the gloss, and picks sense
        // a1.
        assertEquals("[en] 猫 (ねこ): cat", explanation.meaning)
        assertEquals("a1", explanation.sense)
        // One explanation costs one credit, taking 20 down to 19.
        assertEquals(19, account.status().credits?.free)
        // The same question again is answered from the cache, at no cost.
        explainer.explain("猫", "ねこ", "猫が好き", TranslationLanguage.EN, senses = choices.map { it.request })
        assertEquals(19, account.status().credits?.free)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the page is drawn
    fun creditsRunOutAndTheCodeSaysSo() = runBlocking {
        // The account created by the sign-in below starts with 4 credits.
        AccountStub.startingCredits = 4
        account.signInByEmail("aya@example.com")
        val reader = NotebookAiReader(account, GlobalScope)
        // A drawn page with two bubbles, compressed to JPEG bytes as the reader's input.
        val page = ByteArrayOutputStream().also { AppTest.drawPage("おはよう", "こんにちは").compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

        val answer = reader.read("page", page, TranslationLanguage.EN, "manga", TranslationTerms()).await()
        assertEquals(listOf("おはよう", "こんにちは"), answer.bubbles.map { it.text })
        assertEquals("[en] おはよう", answer.bubbles[0].translation)
        // The reader keeps the answer under its key "page", read while holding the reader's lock.
        assertEquals(answer, synchronized(reader) { reader.answers["page"] })
        // Reading the page cost 3 credits, taking 4 down to 1.
        assertEquals(1, account.status().credits?.free)

        val out = assertThrows(AccountApiException::class.java) {
            // With 1 credit left a second page is refused; the error reports the balance, and the
            // asserts below show that nothing was charged.
            runBlocking { reader.send(page, TranslationLanguage.EN, "manga", TranslationTerms()) }
        }
        assertEquals("insufficient_credits", out.code)
        assertEquals(1, out.credits?.free)
        assertEquals(1, account.status().credits?.free)
    }
}
