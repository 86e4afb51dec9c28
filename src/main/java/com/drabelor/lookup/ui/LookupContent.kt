package com.drabelor.lookup.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.account.PageKind
import com.drabelor.lookup.app
import com.drabelor.lookup.history.HistoryBubble
import com.drabelor.lookup.history.HistoryPage
import com.drabelor.lookup.report.ReportSource

/**
 * The Compose tree that fills the lookup activity's window. It shows either a
 * zoomable page (from the screenshot-then-OCR flow) or just the lookup popup.
 */
internal class LookupContent(
    private val activity: LookupActivity,
    // Whether to draw the blur behind the lookup popup. Ignored for a page:
    // a page always shows over an opaque black background.
    private val blurred: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on the path rather than the loaded page. A page that is still loading counts as a
        // page and gets the progress view, not the popup.
        val hasPage = activity.pagePath != null
        val shownPage = activity.page
        val readRendered = activity.reading as? PageReading.Read
        // The account status and the on-screen-reader service flag, collected
        // once here: both the page view and the popup read them.
        val status by activity.app.account.status.collectAsStateWithLifecycle()
        // collectAsStateWithLifecycle stops collecting while the activity is below STARTED. The
        // last collected value stays in use until it resumes.
        val serviceRunning by FloatingButtonService.running.collectAsStateWithLifecycle()
        // The read-this-screen widget: offered only in the popup, never over
        // a page.
        val readScreen = if (!hasPage && activity.readScreenOffered(status, serviceRunning)) {
            // Built only without a page. Over a page readScreen stays null, so the popup gets no
            // widget.
            ReadScreen(
                onRead = activity::readScreen,
            )
        } else {
            null
        }

        // Keyed on hasPage, so the OCR offer runs once when a page path appears and again only if
        // that flag changes. It does nothing while there is no page.
        LaunchedEffect(hasPage) { if (hasPage) activity.offerOcrIfNeeded() }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (hasPage) {
                val page = shownPage
                if (page == null) {
                    // Page not loaded yet: a dark full-screen progress view
                    // rather than a blank screen.
                    Box(
                        Modifier.fillMaxSize().background(Color.Black),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                } else {
                    // OCR is offered only when the account is available and OCR is offered to it.
                    // Either being false turns it off.
                    val ocrOffered = status.available && status.ocrOffered
                    // Re-run when the page lands or the OCR offer changes.
                    LaunchedEffect(page, ocrOffered) { activity.onPageShown(ocrOffered) }
                    // Gets the live reading in any state, not only a finished Read, so it can draw
                    // progress or failure too.
                    ImagePageScreen(
                        image = page.image,
                        zoom = page.zoom,
                        reading = activity.reading,
                        ocrAvailable = ocrOffered,
                        cost = status.ocrCredits,
                        passagesShown = activity.request != null,
                        // Back to the bubble being read; several bubbles
                        // open the list.
                        onShow = {
                            (activity.reading as? PageReading.Read)?.let { read ->
                                activity.showBubble(read.shown)
                                // Reads activity.reading at tap time rather than the readRendered
                                // snapshot, so the tap acts on the current reading. With one
                                // bubble the list stays closed.
                                activity.listing = read.page.answer.size > 1
                            }
                        },
                        onClose = activity::abandonPage,
                        onSignIn = {
                            activity.openNotebook(MainTab.Settings, SettingsSection.Sync)
                        },
                        onRetry = activity::startReading,
                        onRead = activity::confirmReading,
                        // Credits for the one-time reading notice; null once
                        // the notice is no longer due.
                        confirmCost = if (activity.readNotice) {
                            // A non-null value both shows the notice and supplies its credit
                            // count.
                            status.ocrCredits
                        } else {
                            null
                        },
                        onCancel = activity::dismissReadNotice,
                        feedback = if (status.aiFeedbackOffered) activity.pageVoting else null,
                        onVerdict = activity::votePage,
                        onReason = activity::sendPageDetail,
                    )
                }
                // Back from a lookup over a page returns to the page.
                BackHandler(activity.request != null, activity::backToPage)
                // With several bubbles read, back from the lookup opens the
                // bubble list.
                val chosen = readRendered?.takeIf {
                    // A single-bubble page has no list to fall back to, so chosen stays null and
                    // only the handler above applies.
                    it.page.answer.size > 1
                }
                // Compose gives back presses to the most recently composed enabled BackHandler. So
                // this handler beats the one above whenever several bubbles were read and the list
                // is closed: back opens the list first. Once the list is open, back falls through
                // to showChosenReading.
                BackHandler(activity.request != null && chosen != null && !activity.listing) {
                    activity.listing = true
                }
            }
            // The lookup popup: full-screen without a page, over the page
            // while a lookup is open.
            if (!hasPage || activity.request != null) {
                // counting::scanned binds to the counting object held at this composition. A later
                // replacement is picked up only when this recomposes.
                val counting = activity.counting

                LookupPopup(
                    request = activity.request,
                    onRequest = { activity.request = it },
                    onTypedSubmit = { typedRequest ->
                        activity.startLookup(typedRequest, "typed")
                    },
                    onLookUpCopied = {
                        activity.copiedText()?.let(activity::lookUpCopied)
                    },
                    onCounted = counting::scanned,
                    onDismiss = if (hasPage) activity::backToPage else activity::finish,
                    onOpenApp = if (hasPage) null else activity::openHistory,
                    onSettingsAction = { tab, section ->
                        activity.openNotebook(tab, section)
                    },
                    onOpenWord = { word ->
                        activity.openNotebook(MainTab.Words, null, word)
                    },
                    typingDefault = activity.typing,
                    blurred = blurred && !hasPage,
                    // The page's screenshot, else the image attached to the
                    // lookup.
                    attachedImage = shownPage?.screenshot ?: activity.attachedImage,
                    onChangedImage = if (hasPage) null else activity::attachImage,
                    pageLines = readRendered?.page?.lines(readRendered.shown),
                    pageTranslation = readRendered
                        ?.page
                        ?.translation(readRendered.shown),
                    pageTranslationShown = activity.pageTranslationShown,
                    onTogglePageTranslation = {
                        activity.pageTranslationShown = it
                    },
                    // The history entry for the page being read.
                    pageHistory = readRendered
                        ?.let {
                            HistoryPage(
                                bubbles = it.page.answer
                                    .map { bubble ->
                                        HistoryBubble(bubble.text, bubble.translation)
                                    },
                                target = it.page.target,
                                kind = it.page.kind?.wire,
                            )
                        },
                    pageBubbleRead = readRendered
                        ?.takeIf {
                            // This condition and the one for pageBubbleList differ only in
                            // listing, so a page with several bubbles shows exactly one of the
                            // step view or the list. A single-bubble page shows neither.
                            it.page.answer.size > 1 && !activity.listing
                        }
                        ?.let {
                            BubbleSteps(
                                position = it.shown,
                                count =
                                it.page.answer.size,
                                onStep = { focus ->
                                    activity.showBubble(focus)
                                },
                                onList = {
                                    activity.listing = true
                                },
                                words = pageWords(it.page.kind),
                                ordered = it.page.ordered,
                            )
                        },
                    // The list of the page's bubbles; a tap switches to one.
                    pageBubbleList = readRendered
                        ?.takeIf {
                            it.page.answer.size > 1 && activity.listing
                        }
                        ?.let {
                            BubbleList(
                                texts =
                                it.page.bubbles,
                                onPick = { index ->
                                    activity.pickInBubble(index)
                                },
                                words =
                                pageWords(it.page.kind),
                                // Print layouts number their bubbles; the others run unnumbered.
                                running =
                                it.page.kind != PageKind.PRINT,
                            )
                        },
                    readScreen = readScreen,
                    reportSource = {
                        // Where the lookup came from, for a report.
                        ReportSource(
                            via = activity.lookupVia,
                            readerApp = activity.lookupReader,
                            image =
                            when {
                                // The page is checked first, so a page lookup reports "page" even
                                // when an image is also attached.
                                hasPage -> "page"
                                activity.attachedImage != null -> "attached"
                                else -> null
                            },
                            pageKind = readRendered?.page?.kind?.wire,
                        )
                    },
                )
            }
        }
    }
}
