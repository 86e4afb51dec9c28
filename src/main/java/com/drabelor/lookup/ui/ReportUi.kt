/*
 * Builds a lookup report from a Compose screen and sends it. rememberReportLookup returns an
 * action that snapshots the session through reportInput, captures the activity window with
 * captureWindow and hands the bitmap, the kept screenshot and the input to updateReportDraft; a
 * non-null draft shows ReportDialog. Sending runs sendLookupReport on the IO dispatcher, and
 * reportError turns a failure into a message plus a retry flag that decides which buttons the
 * dialog offers. The capturing flag and the single draft state let only one capture or one dialog
 * exist at a time, and image files arriving when no open, idle draft can take them are deleted.
 * encodeCapture, drawView and reportJpeg convert captures and files into staged page files or
 * send-ready bytes.
 */
package com.drabelor.lookup.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.R
import com.drabelor.lookup.account.AccountApiException
import com.drabelor.lookup.account.AccountErrorKind
import com.drabelor.lookup.account.REPORT_MAX_DESCRIPTION_LENGTH
import com.drabelor.lookup.report.LookupReportInput
import com.drabelor.lookup.report.ReportApp
import com.drabelor.lookup.report.ReportDevice
import com.drabelor.lookup.report.ReportDictionary
import com.drabelor.lookup.report.ReportExplanation
import com.drabelor.lookup.report.ReportPassage
import com.drabelor.lookup.report.ReportScan
import com.drabelor.lookup.report.ReportSource
import com.drabelor.lookup.report.ReportSurface
import com.drabelor.lookup.report.ReportTranslation
import com.drabelor.lookup.report.reportImageFits
import com.drabelor.lookup.app
import com.drabelor.lookup.phoneName
import com.drabelor.lookup.translation.chosenAiLevel
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * The lookup report: the overflow action, the window capture and the report dialog.
 * Closing the dialog discards the staged screenshots.
 */

/**
 * Returns the overflow-menu action for the report dialog, or null when reports are not
 * offered for the account or nothing was looked up.
 *
 * [source] reads the provenance the caller knows; [screenshotName] names the screenshot the
 * lookup left, null for a typed lookup. Both are read when the action runs.
 */
@Composable
fun rememberReportLookup(
    session: LookupSession,
    surface: ReportSurface,
    source: () -> ReportSource,
    screenshotName: String?,
): (() -> Unit)? {
    val context = LocalContext.current
    val app = context.app
    val scope = rememberCoroutineScope()
    // The open draft: non-null means the dialog is composed, and its identity is compared later to
    // tell whether a finished send still belongs to the dialog on screen.
    val report = remember { mutableStateOf<ReportDraft?>(null) }
    // True from the moment a capture is requested until its coroutine finishes, so a second tap
    // during the asynchronous pixel copy is ignored.
    val capturing = remember { mutableStateOf(false) }
    // Resolved during composition because the theme cannot be read from the capture callback; it
    // is passed along with each capture as the opaque background colour.
    val captureBackground = MaterialTheme.colorScheme.surface.toArgb()
    // The returned lambda reads through these states at tap time, so it uses the newest source and
    // screenshot name rather than the values from the composition that created it.
    val latestSource = rememberUpdatedState(source)
    val latestScreenshotName = rememberUpdatedState(screenshotName)
    // Receives every picked or captured image path: only a draft that is open and not sending
    // keeps it, and any other path is deleted so the staged file is not orphaned.
    val addImage: (String) -> Unit = { path ->
        val draft = report.value
        when {
            draft != null && !draft.sending -> draft.add(path)
            // The dialog is closing or closed — the capture must not leak into the cache.
            else -> File(path).delete()
        }
    }
    // Each picked item is staged through preparePage, and the resulting file's path is what
    // reaches addImage.
    val picker = rememberImagePicker(addImage) { preparePage(context, it)?.path }

    // A capture still pending when the screen goes away delivers into a draft nobody tracks —
    // release that file too.
    DisposableEffect(Unit) {
        onDispose { report.value?.discard() }
    }

    // The dialog exists only while a draft does; dismissing discards the draft's staged files
    // before clearing the state, so nothing stays behind in the cache.
    report.value?.let { draft ->
        ReportDialog(
            report = draft,
            surface = surface,
            picker = picker,
            onDismiss = {
                report.value?.discard()
                report.value = null
            },
            onSend = {
                if (!draft.sending) {
                    // Setting sending before the launch disables the inputs at once, and clearing
                    // the error keeps a retry from showing the previous failure while it runs.
                    draft.sending = true
                    draft.error = null
                    // The job is held on the draft while the send runs and cleared once it
                    // finishes or fails.
                    draft.job = scope.launch {
                        val failure = try {
                            // The network send runs off the main thread; the expression yields
                            // null on success, otherwise the caught exception is mapped to a
                            // ReportError.
                            withContext(Dispatchers.IO) { sendLookupReport(draft, app, context) }
                            null
                        } catch (cancelled: CancellationException) {
                            // Rethrowing lets the coroutine end as cancelled instead of showing a
                            // send error; the state resets below are then skipped.
                            throw cancelled
                        } catch (thrown: Exception) {
                            reportError(context, thrown)
                        }
                        // These lines run back on the scope's dispatcher once withContext returns,
                        // so the dialog's state is updated there.
                        draft.sending = false
                        draft.job = null
                        if (failure == null) {
                            // Only the draft still on screen is closed; if the user dismissed it
                            // during the send, the state is left alone, though the success toast
                            // still shows.
                            if (report.value === draft) {
                                draft.discard()
                                report.value = null
                            }
                            // The application context is used so the toast does not depend on the
                            // screen that started the send.
                            Toast.makeText(
                                context.applicationContext, R.string.report_sent, Toast.LENGTH_SHORT,
                            ).show()
                        } else {
                            // The error keeps the dialog open; its retry flag decides whether the
                            // send button comes back as Retry or disappears.
                            draft.error = failure
                        }
                    }
                }
            },
        )
    }

    // Checked after the dialog is composed, so an open dialog stays visible even if reports stop
    // being offered or the request clears; only the action disappears.
    if (!session.account.reportsOffered || session.request == null) return null
    return {
        // One capture pending or one dialog open at a time.
        val activity = context.findActivity()
        val collecting = !capturing.value && report.value == null
        if (activity != null && collecting) {
            // The input is built at tap time, before the asynchronous capture, so it describes the
            // lookup as it stood when the user asked.
            val input = reportInput(context, session, surface, latestSource.value())
            // The lookup's own screenshot is listed only while its file still exists on disk.
            val kept = latestScreenshotName.value
                ?.let { name -> app.screenshots.file(name) }
                ?.takeIf(File::isFile)
            // Set before captureWindow, whose callback may arrive later on the main looper, or
            // immediately with null when nothing can be captured.
            capturing.value = true
            captureWindow(activity) { shot ->
                scope.launch {
                    try {
                        // The fresh capture is offered ticked; the lookup's own screenshot is
                        // listed by its existing path.
                        updateReportDraft(shot, kept, input, context, captureBackground, capturing, report)
                    } finally {
                        // Reset in finally, so a failing draft update cannot leave the action
                        // blocked for good.
                        capturing.value = false
                    }
                }
            }
        }
    }
}

/**
 * Maps a send failure to the dialog's message and whether sending again makes sense. Image
 * problems, exceptions outside the account API, network and server kinds allow retry; rate limits,
 * unavailability, sign-in, blocking and required updates do not, since another attempt would fail
 * the same way. The image_unreadable code is checked before the kind, so it always gets the image
 * message.
 */
internal fun reportError(context: Context, thrown: Exception): ReportError {
    fun say(id: Int) = ReportError(context.getString(id), retry = true)
    return when {
        thrown is UnreadableImage -> say(R.string.report_error_image)
        thrown !is AccountApiException -> say(R.string.account_error_network)
        thrown.code == "image_unreadable" -> say(R.string.report_error_image)
        else -> when (thrown.kind) {
            AccountErrorKind.RATE_LIMITED -> ReportError(
                context.getString(R.string.report_error_limit), retry = false,
            )
            AccountErrorKind.UNAVAILABLE -> ReportError(
                context.getString(R.string.report_error_off), retry = false,
            )
            AccountErrorKind.UNAUTHENTICATED -> ReportError(
                context.getString(R.string.report_error_sign_in), retry = false,
            )
            AccountErrorKind.BLOCKED -> ReportError(
                context.getString(R.string.notebook_ai_error_blocked), retry = false,
            )
            AccountErrorKind.UPDATE_REQUIRED -> ReportError(
                context.getString(R.string.notebook_ai_error_update), retry = false,
            )
            AccountErrorKind.NETWORK -> say(R.string.account_error_network)
            AccountErrorKind.SERVER -> say(R.string.account_error_server)
            // The catch-all shows the server's code, falling back to the exception message: a null
            // code with message "timeout" fills the failed text with "timeout".
            AccountErrorKind.OTHER ->
                ReportError(
                    context.getString(R.string.report_error_failed, thrown.code ?: thrown.message.orEmpty()),
                    retry = true,
                )
        }
    }
}

/** The activity this context stands for, looking through context wrappers; null when there is none. */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** Everything a lookup report describes about [session] as shown on [surface]. */
fun reportInput(
    context: Context,
    session: LookupSession,
    surface: ReportSurface,
    source: ReportSource,
): LookupReportInput {
    val app = context.app
    val request = session.request
    val found = session.found
    // The word span is an inclusive range and the report uses a half-open end: a span of 3..7 is
    // sent as start 3, end 8.
    val span = session.wordSpan
    val engine = app.translationEngineId()
    // An AI level is resolved only for the notebook-ai engine; the model then comes from that
    // engine's own settings or from the chosen level, and a blank model is sent as null.
    val tier = if (engine == "notebook-ai") {
        chosenAiLevel(session.account.aiLevels, app.settings.aiLevel.value)
    } else {
        null
    }
    val model = when (engine) {
        "anthropic" -> app.settings.anthropic.value.options.model
        "openai-compatible" -> app.settings.openAi.value.options.model
        "notebook-ai" -> tier?.modelId
        else -> null
    }?.takeIf(String::isNotBlank)
    // The translation's text, error code and fromPage flag are filled only in the Done or Failed
    // state they belong to; fromPage is false whenever the translation is not Done.
    val translation = session.translation
    val explanation = session.explanation
    val (versionName, versionCode) = appVersion(context)
    return LookupReportInput(
        app = ReportApp(versionName, versionCode, context.getString(R.string.usage_app_language)),
        device = ReportDevice(Build.VERSION.RELEASE.orEmpty(), Build.VERSION.SDK_INT, phoneName()),
        surface = surface,
        // The caller's collection kind wins over the session's.
        source = source.copy(collectionKind = source.collectionKind ?: session.collection?.kind),
        passage = ReportPassage(
            text = request?.passage.orEmpty(),
            start = request?.start,
            end = request?.end,
            edited = session.passageEdited,
        ),
        scan = ReportScan(
            found = found != null,
            start = span?.first,
            end = span?.let { it.last + 1 },
            matched = session.lookedUpWord,
            entries = found?.entries ?: emptyList(),
        ),
        dictionary = session.info?.let {
            // Dictionary details are sent only when the session has dataset info; a missing
            // language is sent as an empty string.
            ReportDictionary(it.datasetVersion, it.retrievedAt, it.entryCount, session.language.orEmpty())
        },
        translation = ReportTranslation(
            shown = session.translationShown,
            state = when (translation) {
                // Sealed states are flattened to fixed strings, so the report format does not
                // depend on class names.
                PassageTranslation.None -> "none"
                PassageTranslation.Busy -> "busy"
                PassageTranslation.NeedsSetup -> "needsSetup"
                is PassageTranslation.Done -> "done"
                is PassageTranslation.Failed -> "failed"
            },
            engine = engine,
            level = tier?.id,
            model = model,
            target = session.translationTarget.code,
            text = (translation as? PassageTranslation.Done)?.text,
            error = (translation as? PassageTranslation.Failed)?.code,
            fromPage = translation is PassageTranslation.Done && session.translationFromPage,
        ),
        explanation = if (!session.explainOffered && explanation == WordExplanation.None) {
            // The explanation block is left out only when explaining was not offered and nothing
            // was asked; any other state is sent, even if the offer is gone.
            null
        } else {
            ReportExplanation(
                state = when (explanation) {
                    WordExplanation.None -> "none"
                    WordExplanation.Busy -> "busy"
                    WordExplanation.NeedsSignIn -> "needsSignIn"
                    is WordExplanation.Done -> "done"
                    is WordExplanation.Failed -> "failed"
                },
                word = session.explainWord,
                explanation = (explanation as? WordExplanation.Done)?.explanation,
                error = (explanation as? WordExplanation.Failed)?.code,
            )
        },
    )
}

/**
 * What the activity's window shows, handed to [onDone]. When pixel copy fails the view tree is
 * drawn instead; null when nothing could be captured.
 */
fun captureWindow(activity: Activity, onDone: (Bitmap?) -> Unit) {
    val window = activity.window
    // peekDecorView does not create a decor; a missing or not yet laid out decor means there is
    // nothing to capture, and onDone is then called synchronously.
    val decor = window.peekDecorView()
    if (decor == null || decor.width <= 0 || decor.height <= 0) {
        onDone(null)
        return
    }
    // A full-window ARGB bitmap is large, so an allocation failure is reported as no capture
    // instead of crashing.
    val frame = try {
        Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    } catch (e: OutOfMemoryError) {
        onDone(null)
        return
    }
    try {
        // Pixel copy answers asynchronously on the main looper; on failure the unused frame is
        // recycled before the fallback allocates its own bitmap.
        PixelCopy.request(window, frame, { result ->
            if (result == PixelCopy.SUCCESS) {
                onDone(frame)
            } else {
                frame.recycle()
                onDone(drawView(decor))
            }
        }, Handler(Looper.getMainLooper()))
    } catch (e: IllegalArgumentException) {
        // Pixel copy refused this window; draw the view tree instead.
        frame.recycle()
        onDone(drawView(decor))
    }
}

/** The view tree drawn into a bitmap, or null on failure. */
private fun drawView(view: View): Bitmap? = try {
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    // The hierarchy is drawn in software onto a canvas sized to the view; any exception or
    // out-of-memory yields null.
    view.draw(Canvas(bitmap))
    bitmap
} catch (e: Exception) {
    null
} catch (e: OutOfMemoryError) {
    null
}

/**
 * The capture flattened onto an opaque [background] and staged as a page file; its path, or
 * null on any failure. Always recycles [shot].
 */
fun encodeCapture(context: Context, shot: Bitmap, background: Int): String? = try {
    // The capture may have transparent pixels; painting the background first and the shot over it
    // gives an opaque image before staging.
    val flat = Bitmap.createBitmap(shot.width, shot.height, Bitmap.Config.ARGB_8888)
    try {
        val canvas = Canvas(flat)
        canvas.drawColor(background)
        canvas.drawBitmap(shot, 0f, 0f, null)
        preparePage(context, flat)?.path
    } finally {
        // The flattened copy is recycled right after preparePage returns, so only the staged file
        // outlives this call.
        flat.recycle()
    }
} catch (e: Exception) {
    null
} catch (e: OutOfMemoryError) {
    null
} finally {
    // The shot is recycled on every path, failures included, so callers must not touch it
    // afterwards.
    shot.recycle()
}

/**
 * The bytes of [file] as the report sends them: as is when the image already fits, otherwise
 * re-encoded through the page preparer; null when the file is missing or unreadable.
 */
fun reportJpeg(context: Context, file: File): ByteArray? {
    if (!file.isFile) return null
    // Only the header is needed to decide whether the file travels as is.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    // Zero or negative bounds mean the header could not be decoded, so the file is treated as
    // unreadable.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    // reportImageFits judges by MIME type, byte size and dimensions; a fitting file is sent byte
    // for byte.
    if (reportImageFits(bounds.outMimeType, file.length(), bounds.outWidth, bounds.outHeight)) {
        return try {
            file.readBytes()
        } catch (e: IOException) {
            null
        }
    }
    // Otherwise the file is restaged from its file URI; the temporary result is deleted in finally
    // whether or not reading it succeeds.
    val resized = preparePage(context, Uri.fromFile(file)) ?: return null
    return try {
        resized.readBytes()
    } catch (e: IOException) {
        null
    } finally {
        resized.delete()
    }
}

/**
 * Shows the description field, image chips, part toggles and any error. The confirm button is
 * hidden for an error without retry, leaving only Close; while sending it shows a spinner and is
 * disabled.
 */
@Composable
private fun ReportDialog(
    report: ReportDraft,
    surface: ReportSurface,
    picker: ImagePicker,
    onDismiss: () -> Unit,
    onSend: () -> Unit,
) {
    val error = report.error
    val idle = !report.sending
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (error == null || error.retry) {
                TextButton(onClick = onSend, enabled = idle) {
                    when {
                        report.sending -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        error?.retry == true -> Text(stringResource(R.string.action_retry))
                        else -> Text(stringResource(R.string.report_send))
                    }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // The dismiss button reads Close once any error is shown, Cancel otherwise.
                Text(stringResource(if (error == null) R.string.action_cancel else R.string.action_close))
            }
        },
        title = { Text(stringResource(R.string.report_title)) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Input is cut to REPORT_MAX_DESCRIPTION_LENGTH characters, so pasted text longer
                // than that keeps only its start; the field is locked while sending.
                OutlinedTextField(
                    value = report.description,
                    onValueChange = { report.description = it.take(REPORT_MAX_DESCRIPTION_LENGTH) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = idle,
                    label = { Text(stringResource(R.string.report_description_hint)) },
                    maxLines = 6,
                    minLines = 3,
                )
                SectionLabel(stringResource(R.string.report_images), Modifier.padding(top = 4.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    with(ReportImageChips(report, picker, idle, surface)) { invoke() }
                }
                // The limit note appears once the draft allows no more ticked images.
                if (!report.canTickMore) {
                    Text(
                        stringResource(R.string.report_images_limit),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                SectionLabel(stringResource(R.string.report_sent_parts), Modifier.padding(top = 4.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    with(ReportPartToggles(report, idle)) { invoke() }
                }
                Text(
                    stringResource(R.string.report_details),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                error?.let { shown ->
                    Text(
                        shown.message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
    )
}

/** One toggleable part of what the report sends. */
@Composable
fun ReportPart(name: String, ticked: Boolean, enabled: Boolean, onTick: (Boolean) -> Unit) {
    // The whole row is the toggle target with the checkbox role; the checkbox gets no handler of
    // its own, so a tap is handled once and accessibility services announce the row as one
    // checkbox.
    Row(
        Modifier
            .toggleable(ticked, enabled = enabled, role = Role.Checkbox, onValueChange = onTick)
            .padding(end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = ticked, onCheckedChange = null, Modifier.padding(8.dp), enabled = enabled)
        Text(name, style = MaterialTheme.typography.bodyMedium)
    }
}
