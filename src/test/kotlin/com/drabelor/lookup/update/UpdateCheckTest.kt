/*
 * Tests UpdateChecker against the release the account stub's config offers, served by a local
 * StubServer, and tests compareVersions on its own. Changing AccountStub.release between calls
 * changes what check() returns, so each check reads the current offer.
 */
package com.drabelor.lookup.update

import android.app.Application
import com.drabelor.lookup.account.ACCOUNT_API_URL
import com.drabelor.lookup.stubs.AccountStub
import com.drabelor.lookup.stubs.StubServer
import com.drabelor.lookup.stubs.UpdateStub
import com.drabelor.lookup.translation.UrlConnectionTransport
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckTest {
    private val server = StubServer.start().install()
    private val checker = UpdateChecker(UpdateApi(ACCOUNT_API_URL, "android/1.0.0 (test)", UrlConnectionTransport(15_000)))

    @After fun stop() = server.close()

    @Test
    fun theAccountServersNewerReleaseIsFoundWithItsApksSha256() {
        assertNull(checker.check())
        UpdateStub.offer()
        // The expected hash is the SHA-256 of the APK file in lower-case hex, two digits per byte,
        // so byte 0x0a becomes "0a" and the whole string is 64 characters.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(File("stubs/update/release.apk").readBytes())
            .joinToString("") { "%02x".format(it) }
        assertEquals(
            AvailableUpdate("1.1.0", 11, "https://api.vocab-account.example/app/android/release.apk", sha256, null, false),
            checker.check(),
        )
        // A release no newer than this build, or with a download that is not https, is no update.
        UpdateStub.offer(code = 10)
        assertNull(checker.check())
        // Code 12 would be newer, so only the plain http url rejects this release. The !! relies
        // on the offer above having left a release set.
        AccountStub.release = AccountStub.release!!.put("code", 12).put("url", "http://api.vocab-account.example/a.apk")
        assertNull(checker.check())
    }

    @Test
    fun versionsCompareTheSemverWay() {
        assertTrue(compareVersions("1.0.10", "1.0.9") > 0)
        assertTrue(compareVersions("1.2.0-beta.2", "1.2.0") < 0)
        // Numeric pre-release fields compare as numbers: 2 is below 10, although "10" sorts first
        // as text.
        assertTrue(compareVersions("1.2.0-beta.2", "1.2.0-beta.10") < 0)
        // A numeric field ranks below an alphanumeric one.
        assertTrue(compareVersions("1.2.0-2", "1.2.0-alpha") < 0)
        assertTrue(compareVersions("1.2.0-alpha", "1.2.0-alpha.1") < 0)
        // A missing patch number counts as zero here.
        assertEquals(0, compareVersions("1.2", "1.2.0"))
    }
}
