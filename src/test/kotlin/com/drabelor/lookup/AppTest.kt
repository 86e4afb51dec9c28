package com.drabelor.lookup

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.drabelor.lookup.stubs.StubServer
import com.drabelor.lookup.ui.MainActivity
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Base of the tests that run the app from its own start: the stand-in server runs before the
 * Application is made, and `lookup.server` points the app's fixed hosts at it; the process lifecycle
 * starts as on a phone ([startProcessLifecycle]).
 */
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    protected val app: NotebookApplication get() = ApplicationProvider.getApplicationContext()

    /**
     * Robolectric drops the main looper's messages between tests. When Compose's main dispatcher had one
     * waiting there, it never posts again and global state changes stay unapplied (the screen never idles):
     * its callback is run once here.
     */
    @Before fun restartComposeDispatcher() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        (main.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(main) as Runnable).run()
    }

    /**
     * androidx.startup starts the process lifecycle once a process, and each test class runs in a JVM of its own
     * (pom.xml): it follows the activities of the class's first test's app. A job that needs its app's own
     * foreground and background has a class of its own.
     */
    @Before fun startProcess() = startProcessLifecycle(app)

    /**
     * Ends the test's process as a phone does, its activities paused and stopped: the process lifecycle goes to the
     * background (its stop waits 700 ms). The next test's app is then made in the background, as every app is, rather
     * than in a foreground left over from this one, where its foreground work would run inside its onCreate. The test's
     * last background work (a query's or a write's result) lands first, before Robolectric drops the looper's messages.
     */
    @After fun endProcess() {
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        val activities = ActivityLifecycleMonitorRegistry.getInstance()
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        activities.getActivitiesInStage(Stage.RESUMED).forEach(instrumentation::callActivityOnPause)
        (activities.getActivitiesInStage(Stage.PAUSED) + activities.getActivitiesInStage(Stage.STARTED))
            .forEach(instrumentation::callActivityOnStop)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Waits (up to [seconds]) for [done], letting the main looper and the app's background work run. */
    protected fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Installs the stand-in's JMdict through the app's own download, as the setup tour does. */
    protected fun installDictionary() {
        app.dictionary.download("eng")
        waitFor { app.dictionary.status.value.info != null }
    }

    /** MainActivity started from the launcher, past the first-run tour unless [firstRun]. */
    protected fun launchMain(intent: Intent? = null, firstRun: Boolean = false): ActivityController<MainActivity> {
        if (!firstRun) app.settings.setSetupDone()
        val launch = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(MainActivity::class.java, launch.setClass(app, MainActivity::class.java))
            .setup().also { compose.waitForIdle() }
    }

    /** Brings the app to the background and back, as the process lifecycle sees it (its stop waits 700 ms). */
    protected fun backgroundAndBack(main: ActivityController<MainActivity>) {
        main.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        main.restart().resume() // restart() starts it too
    }

    companion object {
        private lateinit var server: StubServer

        /**
         * What the manifest's androidx.startup provider does at a phone's process start, which Robolectric skips:
         * it starts ProcessLifecycleOwner, whose lifecycle then follows the app's activities (foreground, background).
         * ProcessLifecycleInitializer starts only once the provider has found it in the manifest. The provider's
         * WorkManager initializer fails here: Robolectric ran the Application's onCreate, which made WorkManager, first.
         */
        fun startProcessLifecycle(app: Application) {
            runCatching { Robolectric.setupContentProvider(InitializationProvider::class.java) }
            AppInitializer.getInstance(app).initializeComponent(ProcessLifecycleInitializer::class.java)
        }

        /** A white page with [lines] in large black type (Robolectric's native graphics carry Noto CJK), for the stand-in's tesseract. */
        fun drawPage(vararg lines: String): Bitmap =
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply {
                eraseColor(Color.WHITE)
                val type = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 72f }
                lines.forEachIndexed { i, line -> Canvas(this).drawText(line, 60f, 150f + 120f * i, type) }
            }

        @BeforeClass @JvmStatic fun startServer() { server = StubServer.start().install() }

        @AfterClass @JvmStatic fun stopServer() = server.close()
    }
}
