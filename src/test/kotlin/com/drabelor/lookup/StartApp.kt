package com.drabelor.lookup

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.drabelor.lookup.stubs.StubServer
import com.drabelor.lookup.ui.LookupActivity
import com.drabelor.lookup.ui.MainActivity
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README, "Start"): the app in its host, Robolectric, as a user starts it. Not a test:
 * surefire runs it only when named (`-Dtest=StartApp`). The stand-in server runs on 127.0.0.1 before the
 * Application is made, and the process lifecycle starts as on a phone (androidx.startup); MainActivity starts
 * with the launch extras `start.tab`, `start.section` and `start.search` (a launcher start without any), or
 * LookupActivity with the PROCESS_TEXT text `start.text`; `start.dictionary=true` first installs the stand-in's
 * dictionary through the app's own download. After `start.settle` seconds the screen goes to the PNG `start.png`
 * and its texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val app: NotebookApplication = ApplicationProvider.getApplicationContext()
        AppTest.startProcessLifecycle(app)
        if (System.getProperty("start.dictionary") == "true") {
            app.dictionary.download("eng")
            settle(60) { app.dictionary.status.value.info != null }
        }
        val text = System.getProperty("start.text")
        if (text != null) {
            val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, text).setClass(app, LookupActivity::class.java)
            Robolectric.buildActivity(LookupActivity::class.java, intent).setup()
        } else {
            // Launch extras come as the app's own links to the notebook send them; without any, a launcher start.
            val extras = mapOf(
                MainActivity.EXTRA_TAB to "start.tab",
                MainActivity.EXTRA_SETTINGS_SECTION to "start.section",
                MainActivity.EXTRA_SEARCH to "start.search",
            ).mapNotNull { (extra, property) -> System.getProperty(property)?.let { extra to it } }
            val intent = if (extras.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) else Intent()
            extras.forEach { (extra, value) -> intent.putExtra(extra, value) }
            Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
        }
        settle(System.getProperty("start.settle", "3").toInt()) { false }

        // Every window on screen (the activity's, then its dialogs and popups), drawn where it stands.
        val windows = WindowManagerGlobal.getInstance().windowViews
        val screen = Bitmap.createBitmap(windows[0].width, windows[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen)
        for (window in windows) {
            val at = IntArray(2).also(window::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $png; its text:")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it, it.boundsInWindow) }
    }

    /** Runs the app's frames, main looper and background work for [seconds] of real time, or until [done]. */
    private fun settle(seconds: Int, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            compose.mainClock.advanceTimeBy(20)
            Thread.sleep(20)
        }
    }

    /** Prints the texts of [node] and its children that lie on [window] (a closed drawer lies off it). */
    private fun printTexts(node: SemanticsNode, window: Rect) {
        if (!node.boundsInWindow.overlaps(window)) return
        val config = node.config
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .filter { it.isNotBlank() }.forEach { println("  $it") }
        node.children.forEach { printTexts(it, window) }
    }

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() { server = StubServer.start().install() }

        @AfterClass @JvmStatic fun stopServer() = server.close()
    }
}
