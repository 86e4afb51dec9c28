package com.drabelor.lookup.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import com.drabelor.lookup.IncomingText
import com.drabelor.lookup.R
import com.drabelor.lookup.account.AccountApiException
import com.drabelor.lookup.account.AccountErrorKind
import com.drabelor.lookup.account.AccountStatus
import com.drabelor.lookup.account.OCR_IMAGE_UNREADABLE
import com.drabelor.lookup.account.OCR_NO_TEXT
import com.drabelor.lookup.app
import com.drabelor.lookup.dictionary.DictionaryLookup
import com.drabelor.lookup.translation.TranslationTerms
import com.drabelor.lookup.ui.theme.NotebookTheme
import java.io.File
import java.io.IOException
import java.util.function.Consumer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The blur behind the popup, in pixels, while the window allows it. */
private const val POPUP_BLUR_RADIUS = 48

/** How long the popup is given to leave the screen before the screen is captured. */
private const val CAPTURE_DELAY_MILLIS = 400L

/**
 * The lookup popup: the window that other apps' text actions ([IncomingText]: PROCESS_TEXT, SEND
 * and the others), the floating button and the page reader open over what is on screen. It shows
 * [LookupContent]: the popup alone, or a page image being read with the popup over it.
 */
class LookupActivity : ComponentActivity() {
    /** The cached page file being read; null when there is no page. */
    var pagePath: String? by mutableStateOf(null)
        private set

    /** The page once it has loaded. */
    var page: ShownPage? by mutableStateOf(null)
        private set

    /** Where reading the page stands. */
    var reading: PageReading by mutableStateOf(PageReading.Idle)
        private set

    /** The lookup shown in the popup; null shows the empty popup. */
    var request: LookupRequest? by mutableStateOf(null)

    /** Whether the page's bubbles show as a list rather than one at a time. */
    var listing by mutableStateOf(false)

    /** Whether the page's own translation of a bubble is shown. */
    var pageTranslationShown by mutableStateOf(true)

    /** Whether the empty popup opens ready for typing. */
    var typing by mutableStateOf(false)
        private set

    /** The image attached to the lookup, held while it is attached. */
    var attachedImage: String? by mutableStateOf(null)
        private set

    /** Whether the one-time notice of what a read costs is due before reading. */
    var readNotice by mutableStateOf(false)
        private set

    /** Voting on the page's reading. */
    var pageVoting by mutableStateOf(VotingState())
        private set

    /** Where the shown lookup came from ([LookupCounting]'s sources). */
    var lookupVia: String? = null
        private set

    /** The app that sent the text, when another app did. */
    var lookupReader: String? = null
        private set

    /** Usage counting for this window's lookups. */
    val counting by lazy { LookupCounting(app) }

    private var readJob: Job? = null
    private var clipboardChecked = false

    private val capture = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == RESULT_OK && data != null) captureScreen(result.resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val savedPage = savedInstanceState?.getString(STATE_PAGE)
        enableEdgeToEdge(savedPage != null || intent?.hasExtra(EXTRA_PAGE) == true)
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            take(intent)
        } else {
            clipboardChecked = true
            typing = savedInstanceState.getBoolean(STATE_TYPING)
            lookupVia = savedInstanceState.getString(STATE_VIA)
            lookupReader = savedInstanceState.getString(STATE_READER)
            savedInstanceState.getString(STATE_IMAGE)?.let(::attachImage)
            savedInstanceState.getString(STATE_PASSAGE)?.let { passage ->
                request = LookupRequest(
                    passage,
                    savedInstanceState.getInt(STATE_START, -1).takeIf { it >= 0 },
                    savedInstanceState.getInt(STATE_END, -1).takeIf { it >= 0 },
                )
            }
            savedPage?.let { openPage(it, savedInstanceState.getString(STATE_SCREENSHOT)) }
        }
        // The blur behind the popup follows the setting and whether the system allows blur now.
        val blurWanted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && app.settings.popupAcrylic.value
        setContent {
            NotebookTheme {
                var blurred by remember { mutableStateOf(false) }
                if (blurWanted) {
                    DisposableEffect(Unit) {
                        val listener = Consumer<Boolean> { enabled ->
                            blurred = enabled
                            window.setBackgroundBlurRadius(if (enabled) POPUP_BLUR_RADIUS else 0)
                        }
                        windowManager.addCrossWindowBlurEnabledListener(listener)
                        CrossWindowBlurDisposable(windowManager, listener)
                    }
                }
                remember(blurred) { LookupContent(this, blurred) }()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        take(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The clipboard is readable only while the window has focus. Text copied a moment ago is
        // looked up at once when the popup opens empty.
        if (!hasFocus || clipboardChecked) return
        clipboardChecked = true
        if (request == null && pagePath == null && clipboardRead() == ClipboardRead.Fresh) {
            copiedText()?.let(::lookUpCopied)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_PAGE, pagePath)
        outState.putString(STATE_SCREENSHOT, page?.screenshot)
        outState.putString(STATE_IMAGE, attachedImage)
        outState.putBoolean(STATE_TYPING, typing)
        outState.putString(STATE_VIA, lookupVia)
        outState.putString(STATE_READER, lookupReader)
        request?.let {
            outState.putString(STATE_PASSAGE, it.passage)
            outState.putInt(STATE_START, it.start ?: -1)
            outState.putInt(STATE_END, it.end ?: -1)
        }
    }

    override fun onDestroy() {
        // Held screenshots are let go only when the window is really closing, not on a recreation.
        if (isFinishing) {
            page?.let { app.releaseScreenshot(it.screenshot) }
            attachedImage?.let(app::releaseScreenshot)
        }
        super.onDestroy()
    }

    /** Shows what [intent] brings: a page to read, text sent by another app, or an empty popup. */
    private fun take(intent: Intent?) {
        val pagePath = intent?.getStringExtra(EXTRA_PAGE)
        if (pagePath != null) {
            openPreparedPage(pageFile(this, pagePath))
            return
        }
        // An image shared from another app (a gallery, a screenshot) is read as a page.
        val shared = intent?.takeIf { it.action == Intent.ACTION_SEND && it.type?.startsWith("image/") == true }
            ?.let { IntentCompat.getParcelableExtra(it, Intent.EXTRA_STREAM, Uri::class.java) }
        if (shared != null) {
            lifecycleScope.launch { openPreparedPage(withContext(Dispatchers.IO) { openPageFile(shared) }) }
            return
        }
        val text = intent?.let { IncomingText.from(it.action) { key -> it.getCharSequenceExtra(key) } }
        if (text != null) {
            lookupReader = callingPackage ?: referrer?.takeIf { it.scheme == "android-app" }?.host
            startLookup(requestFor(text), LookupCounting.SOURCE_READER)
        } else if (request == null) {
            typing = true
        }
    }

    /** Shows [next] in the popup, counted as a lookup from [source]. */
    fun startLookup(next: LookupRequest, source: String) {
        counting.started(next, source, lookupReader.takeIf { source == LookupCounting.SOURCE_READER })
        lookupVia = source
        typing = false
        request = next
    }

    /** What the clipboard holds: nothing, text, or text copied a moment ago that was not looked up yet. */
    private fun clipboardRead(): ClipboardRead {
        if (!hasClipboardText()) return ClipboardRead.None
        return if (lookUpCopiedAtOnce(copiedTextAt(), System.currentTimeMillis(), lastCopiedLookedUp)) {
            ClipboardRead.Fresh
        } else {
            ClipboardRead.Copied
        }
    }

    /** The clipboard's text, cleaned for a lookup; null when there is none. */
    fun copiedText(): String? = clipboardText()?.let(IncomingText::clean)

    /** Looks up copied [text]. */
    fun lookUpCopied(text: String) {
        lastCopiedLookedUp = copiedTextAt()
        startLookup(requestFor(text), LookupCounting.SOURCE_CLIPBOARD)
    }

    /** Back to the empty popup; over a page, back to the page. */
    fun clearLookup() {
        request = null
        attachImage(null)
        typing = pagePath == null
    }

    /** Attaches the stored image [name] to the lookup (null takes it off), holding it while attached. */
    fun attachImage(name: String?) {
        val previous = attachedImage
        if (name == previous) return
        name?.let(app.screenshots::hold)
        attachedImage = name
        previous?.let(app::releaseScreenshot)
    }

    /** Opens the notebook on [tab] (and a settings [section], or a Words search for [word]), closing the popup. */
    fun openNotebook(tab: MainTab, section: SettingsSection?, word: String? = null) {
        startActivity(notebookIntent(this, tab, section, word))
        finish()
    }

    /** Opens the app's Lookup tab with the recent lookups. */
    fun openHistory() = openNotebook(MainTab.Lookup, null)

    /** Whether the read-this-screen action is offered: it reads through the account and needs the floating button. */
    fun readScreenOffered(status: AccountStatus, serviceRunning: Boolean): Boolean =
        serviceRunning && status.available && status.ocrOffered

    /** Reads what is on screen behind the popup: asks for a screen capture, then reads it as a page. */
    fun readScreen() {
        val manager = getSystemService(MediaProjectionManager::class.java) ?: return
        try {
            capture.launch(manager.createScreenCaptureIntent())
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(applicationContext, R.string.ocr_unavailable, Toast.LENGTH_SHORT).show()
        }
    }

    /** Captures one frame of the screen once the popup has stepped aside, and opens it as a page. */
    private fun captureScreen(resultCode: Int, data: Intent) {
        val projection = getSystemService(MediaProjectionManager::class.java)?.getMediaProjection(resultCode, data) ?: return
        moveTaskToBack(true)
        lifecycleScope.launch {
            delay(CAPTURE_DELAY_MILLIS)
            val metrics = resources.displayMetrics
            val width = metrics.widthPixels
            val height = metrics.heightPixels
            val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
            val main = Handler(Looper.getMainLooper())
            projection.registerCallback(object : MediaProjection.Callback() {}, main)
            val display = projection.createVirtualDisplay(
                "read-screen", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, main,
            )
            reader.setOnImageAvailableListener({ source ->
                val image = source.acquireLatestImage() ?: return@setOnImageAvailableListener
                val plane = image.planes[0]
                // Rows may be padded past the width; the padding is cut off after copying.
                val padded = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, height, Bitmap.Config.ARGB_8888)
                padded.copyPixelsFromBuffer(plane.buffer)
                image.close()
                source.setOnImageAvailableListener(null, null)
                display.release()
                projection.stop()
                source.close()
                val shot = Bitmap.createBitmap(padded, 0, 0, width, height)
                lifecycleScope.launch {
                    val file = withContext(Dispatchers.IO) { preparePage(applicationContext, shot) }
                    shot.recycle()
                    if (shot !== padded) padded.recycle()
                    if (file == null) {
                        Toast.makeText(applicationContext, R.string.ocr_image_failed, Toast.LENGTH_SHORT).show()
                    } else {
                        // Brought back in front of the app that was captured.
                        startActivity(readPageIntent(this@LookupActivity, file).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }, main)
        }
    }

    /** Opens the prepared page [file]; without one, says so and closes a popup that shows nothing else. */
    private fun openPreparedPage(file: File?) {
        if (file != null) return openPage(file.path, null)
        Toast.makeText(applicationContext, R.string.ocr_image_failed, Toast.LENGTH_SHORT).show()
        if (page == null && request == null) finish()
    }

    /** Opens the cached page at [path], reusing its [screenshot] when one was saved before. */
    private fun openPage(path: String, screenshot: String?) {
        leavePage()
        pagePath = path
        request = null
        listing = false
        typing = false
        val made = Ref.ObjectRef<String?>()
        lifecycleScope.launch {
            val shown = try {
                withContext(Dispatchers.IO) { ShownPageLoader(path, screenshot, this@LookupActivity, made)() }
            } catch (e: CancellationException) {
                made.element?.let(app::releaseScreenshot)
                throw e
            }
            if (pagePath != path) {
                // Another page replaced this one while it loaded.
                shown?.let { app.releaseScreenshot(it.screenshot) }
            } else if (shown == null) {
                Toast.makeText(applicationContext, R.string.ocr_image_failed, Toast.LENGTH_SHORT).show()
                abandonPage()
            } else {
                page = shown
            }
        }
    }

    /** Stops reading and lets go of the page. */
    private fun leavePage() {
        readJob?.cancel()
        readJob = null
        page?.let { app.releaseScreenshot(it.screenshot) }
        page = null
        pagePath = null
        reading = PageReading.Idle
        readNotice = false
        pageVoting = VotingState()
    }

    /** Closes the page, and with it the popup. */
    fun abandonPage() {
        leavePage()
        request = null
        finish()
    }

    /** Makes sure the OCR offer is current for a page: an account that looks unable to read is asked again. */
    fun offerOcrIfNeeded() {
        if (app.account.status().ocrOffered) return
        lifecycleScope.launch { runCatching { app.account.refresh() } }
    }

    /** The page is on screen: reads it when OCR is [offered], after the cost notice when that is still due. */
    fun onPageShown(offered: Boolean) {
        if (!offered || reading != PageReading.Idle) return
        val price = app.account.status().ocrCredits
        if (price != null && app.settings.ocrNoticePrice() != price) {
            readNotice = true
        } else {
            startReadingIfOffered(true)
        }
    }

    /** The cost notice was accepted: remember its price and read. */
    fun confirmReading() {
        readNotice = false
        app.account.status().ocrCredits?.let(app.settings::confirmOcrNotice)
        startReading()
    }

    /** The cost notice was turned down: the page stays unread. */
    fun dismissReadNotice() {
        readNotice = false
    }

    /** Reads the page through the account's OCR; an answer already had for this page is reused. */
    fun startReading() {
        val path = pagePath ?: return
        val target = app.settings.translationLanguage.value
        readJob?.cancel()
        reading = PageReading.Busy
        readJob = lifecycleScope.launch {
            reading = try {
                val (collectionKind, terms) = withContext(Dispatchers.IO) { readPageData() }
                val kept = synchronized(app.imageReader) { app.imageReader.answers[path] }
                val answer = kept?.takeIf { it.target == target } ?: run {
                    // An unreadable file goes as no image, which the reader turns into its own error.
                    val bytes = try { ReadPageAnswer(path)() } catch (_: IOException) { null }
                    app.imageReader.read(path, bytes, target, pageKind(collectionKind), terms ?: TranslationTerms()).await()
                }
                if (answer.bubbles.isEmpty()) {
                    PageReading.NoText
                } else {
                    PageReading.Read(ReadPage(answer.bubbles, answer.target.code, answer.kind), 0)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                readingFailure(e)
            }
        }
    }

    /** What a failed read shows, and which ways out it offers. */
    private fun readingFailure(error: Exception): PageReading {
        val api = error as? AccountApiException
        if (api?.code == OCR_NO_TEXT) return PageReading.NoText
        val message = when {
            api?.code == OCR_IMAGE_UNREADABLE -> getString(R.string.ocr_image_failed)
            else -> translationErrorMessage(this, error)
        }
        return PageReading.Failed(
            message,
            signIn = api?.kind == AccountErrorKind.UNAUTHENTICATED,
            retry = error is IOException || api?.kind in setOf(
                AccountErrorKind.NETWORK, AccountErrorKind.SERVER, AccountErrorKind.UNAVAILABLE, AccountErrorKind.RATE_LIMITED,
            ),
            outOfCredits = api?.code == "insufficient_credits",
        )
    }

    /** Shows bubble [index] of the read page as the lookup. */
    fun showBubble(index: Int) {
        val read = reading as? PageReading.Read ?: return
        if (index !in read.page.answer.indices) return
        reading = read.copy(shown = index)
        request = read.page.request(index)
    }

    /** Picks bubble [index] from the list: it is shown and the list closes. */
    fun pickInBubble(index: Int) {
        showBubble(index)
        listing = false
    }

    /** From a lookup over a page, back to the page. */
    fun backToPage() {
        request = null
    }

    fun votePage(verdict: FeedbackVerdict) =
        voteFeedback(app, FeedbackKind.OCR_PAGE, pageVoting, verdict, SendPageDetailSnapshot(this)) {
            Toast.makeText(applicationContext, R.string.feedback_not_sent, Toast.LENGTH_SHORT).show()
        }

    fun sendPageDetail(reason: FeedbackReason?, note: String) =
        sendFeedbackDetail(app, this, FeedbackKind.OCR_PAGE, pageVoting, reason, note, SendPageDetailSnapshot(this))

    /** The page reading voted on: its kind and every bubble with its translation. */
    fun pageFeedbackSnapshot(): JSONObject {
        val read = (reading as? PageReading.Read)?.page
        return feedbackSnapshot(
            "page",
            "notebook-ai",
            read?.target ?: app.settings.translationLanguage.value.code,
            source = sourceKindOf(read?.kind),
            level = app.settings.aiLevel.value,
            pageKind = read?.kind?.wire,
            bubbles = read?.answer,
        )
    }

    companion object {
        /** The cached page file to read, as a path. */
        const val EXTRA_PAGE = "com.drabelor.lookup.PAGE"

        private const val STATE_PAGE = "page"
        private const val STATE_SCREENSHOT = "screenshot"
        private const val STATE_IMAGE = "image"
        private const val STATE_TYPING = "typing"
        private const val STATE_VIA = "via"
        private const val STATE_READER = "reader"
        private const val STATE_PASSAGE = "passage"
        private const val STATE_START = "start"
        private const val STATE_END = "end"

        /** Text this long or shorter is taken as a word and looked up at once. */
        private const val WORD_LENGTH = 12

        /** The copy time of the last copied text looked up, so the same copy is not looked up twice. */
        private var lastCopiedLookedUp: Long? = null

        /** The lookup for [text]: a word is looked up at once from its first word, a longer passage waits for a tap on a word. */
        fun requestFor(text: String): LookupRequest =
            LookupRequest(text, if (text.length <= WORD_LENGTH) DictionaryLookup.firstWordStart(text) else null)

        /** Opens the cached [page] to be read. */
        fun readPageIntent(context: Context, page: File): Intent =
            Intent(context, LookupActivity::class.java).putExtra(EXTRA_PAGE, page.path)

        /** Opens the notebook on [tab], with a settings [section] or a Words search for [word]. */
        fun notebookIntent(context: Context, tab: MainTab, section: SettingsSection?, word: String?): Intent =
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_TAB, tab.name)
                .apply {
                    section?.let { putExtra(MainActivity.EXTRA_SETTINGS_SECTION, it.name) }
                    word?.let { putExtra(MainActivity.EXTRA_SEARCH, it) }
                }
    }
}
