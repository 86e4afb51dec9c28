/*
 * Draws the thumbs-up/thumbs-down footer under AI answers and sends the votes and detailed reports
 * to the account service. A FeedbackUi bundles a kind, a credit label, the subject voted on, a
 * shared VotingState and two callbacks; rememberTranslationFeedback and
 * rememberExplanationFeedback build one from a LookupSession, and FeedbackFooter renders it. After
 * a down vote, FeedbackSheet collects a reason and a note. voteFeedback and sendFeedbackDetail
 * write the verdict, detailed, sending and error fields of the VotingState, then launch
 * sendAiFeedback on the app scope on the main dispatcher; the footer and sheet read those same
 * fields. Every request carries a JSON snapshot from feedbackSnapshot, with an "app" object from
 * appJson added just before sending.
 */
package com.drabelor.lookup.ui

import android.content.Context
import android.os.Build
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.account.AccountApiException
import com.drabelor.lookup.account.AccountErrorKind
import com.drabelor.lookup.account.AiLevel
import com.drabelor.lookup.account.FEEDBACK_MAX_NOTE_LENGTH
import com.drabelor.lookup.app
import com.drabelor.lookup.translation.chosenAiLevel
import com.drabelor.lookup.account.OcrBubble
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** What an AI vote is about; [wire] is the server's name for it. */
enum class FeedbackKind(val wire: String) { TRANSLATION("translation"), EXPLANATION("explanation"), OCR_PAGE("ocr_page") }

/** A thumbs-up or thumbs-down vote. */
enum class FeedbackVerdict(val wire: String) { UP("up"), DOWN("down") }

/** Why an answer was voted down, picked in the detail sheet. */
enum class FeedbackReason(val wire: String, @StringRes val label: Int) {
    /**
     * The wire value is passed as the reason argument of sendAiFeedback, and the label is the chip
     * text; the declaration order is the order the chips appear in the sheet.
     */
    WRONG("wrong", R.string.feedback_reason_wrong),
    UNNATURAL("unnatural", R.string.feedback_reason_unnatural),
    INCOMPLETE("incomplete", R.string.feedback_reason_incomplete),
}

/** One votable answer: its [kind], the credit line [label], the [subject] voted on and its voting [state]. */
class FeedbackUi(
    val kind: FeedbackKind,
    val label: String,
    val subject: String,
    val state: VotingState,
    val onVote: (FeedbackVerdict) -> Unit,
    val onDetail: (FeedbackReason?, String) -> Unit,
)

/**
 * The left side shows exactly one text: thanks once a detailed report went through, the tell-more
 * link after an undetailed down vote, and otherwise the credit label. Because detailed is tested
 * first, it wins over the verdict. The two thumbs always follow.
 */
@Composable
fun FeedbackFooter(
    feedback: FeedbackUi,
    modifier: Modifier = Modifier,
    textColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    accentColor: Color = MaterialTheme.colorScheme.primary,
) {
    val state = feedback.state
    var showSheet by remember { mutableStateOf(false) }
    /**
     * The VotingState can outlive the answer it was used for, so it remembers its own subject.
     * When the shown subject differs from that one, the old vote is reset and the new subject
     * recorded; without this, a thumb lit for the previous answer would stay lit on the new one.
     */
    LaunchedEffect(feedback.subject) {
        if (state.subject != feedback.subject) {
            state.reset()
            state.subject = feedback.subject
        }
    }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        when {
            state.detailed ->
                Text(
                    stringResource(R.string.feedback_thanks),
                    Modifier.weight(1f),
                    color = textColor,
                    style = MaterialTheme.typography.labelSmall,
                )
            // Only reached when no detailed report has been sent yet.
            state.verdict == FeedbackVerdict.DOWN ->
                // Pure text "tell us more" link.
                Box(Modifier.weight(1f), Alignment.TopStart) {
                    // The link is disabled while a request is running, and the vertical padding
                    // enlarges the tap target beyond the small label text.
                    Text(
                        stringResource(R.string.feedback_tell_more),
                        Modifier
                            .clickable(
                                enabled = !state.sending,
                                role = Role.Button,
                                onClick = { showSheet = true },
                            )
                            .padding(vertical = 12.dp),
                        color = accentColor,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            else ->
                Text(
                    feedback.label,
                    Modifier.weight(1f),
                    color = textColor,
                    style = MaterialTheme.typography.labelSmall,
                )
        }
        // Both thumbs lock while sending. A click only forwards its verdict; whether that
        // withdraws or replaces the vote is decided in voteFeedback.
        Thumb(
            up = true,
            chosen = state.verdict == FeedbackVerdict.UP,
            color = textColor,
            enabled = !state.sending,
            description = stringResource(R.string.feedback_good),
            onClick = { feedback.onVote(FeedbackVerdict.UP) },
        )
        Thumb(
            up = false,
            chosen = state.verdict == FeedbackVerdict.DOWN,
            color = textColor,
            enabled = !state.sending,
            description = stringResource(R.string.feedback_wrong),
            onClick = { feedback.onVote(FeedbackVerdict.DOWN) },
        )
    }
    /**
     * The dialog sits outside the Row and clears showSheet itself, either on cancel or once the
     * detail is sent.
     */
    if (showSheet) FeedbackSheet(feedback) { showSheet = false }
}

@Composable
private fun Thumb(
    up: Boolean,
    chosen: Boolean,
    color: Color,
    enabled: Boolean,
    description: String,
    onClick: () -> Unit,
) {
    // The unchosen tint scales alpha by 0.7 but never lets it fall below 0.6. For example, alpha
    // 1.0 becomes 0.7, while alpha 0.5 gives 0.35, which is raised to 0.6.
    val quiet = color.copy(alpha = (color.alpha * 0.7f).coerceAtLeast(0.6f))
    // The new checked value is ignored; toggling is left to the onClick handler.
    IconToggleButton(
        checked = chosen,
        onCheckedChange = { onClick() },
        Modifier.size(40.dp),
        enabled = enabled,
    ) {
        // A chosen up thumb uses the primary colour, a chosen down thumb the error colour, and an
        // unchosen thumb the quiet tint.
        val tint = when {
            chosen && up -> MaterialTheme.colorScheme.primary
            chosen -> MaterialTheme.colorScheme.error
            else -> quiet
        }
        if (up) {
            Icon(
                Icons.Filled.ThumbUp, description, Modifier.size(16.dp),
                tint = tint,
            )
        } else {
            Icon(
                painterResource(R.drawable.ic_thumb_down), description, Modifier.size(16.dp),
                tint = tint,
            )
        }
    }
}

@Composable
private fun FeedbackSheet(feedback: FeedbackUi, onDismiss: () -> Unit) {
    val state = feedback.state
    // Both values live only while the dialog is in composition, so reopening the sheet starts
    // again with the accurate chip (a null reason) and an empty note.
    var reason by remember { mutableStateOf<FeedbackReason?>(null) }
    var note by remember { mutableStateOf("") }

    // Close as soon as the detailed report went through (note or reason).
    LaunchedEffect(state.detailed) { if (state.detailed) onDismiss() }

    // The dialog cannot be dismissed while a send is running. Send is enabled only with a reason
    // or a non-blank note; for example, the accurate chip with spaces as the note leaves it
    // disabled.
    AlertDialog(
        onDismissRequest = { if (!state.sending) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = { feedback.onDetail(reason, note) },
                enabled = !state.sending && (reason != null || note.isNotBlank()),
            ) { Text(stringResource(R.string.feedback_send)) }
        },
        dismissButton = {
            TextButton(onDismiss, enabled = !state.sending) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = { Text(stringResource(R.string.feedback_detail_title)) },
        text = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    stringResource(R.string.feedback_title_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The accurate chip stands for a null reason, so sending with it selected needs a
                // note.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SelectableChip(
                        stringResource(R.string.feedback_reason_accurate),
                        reason == null,
                        !feedback.state.sending,
                    ) { reason = null }
                    feedbackSheetReasons(feedback, reason, onPick = { reason = it })
                }
                // Each edit is cut to FEEDBACK_MAX_NOTE_LENGTH characters, so longer pasted text
                // is truncated rather than refused.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it.take(FEEDBACK_MAX_NOTE_LENGTH) },
                    Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.feedback_note_hint)) },
                    maxLines = 4,
                )
                // This is set by sendFeedbackDetail when a detailed send fails; the sheet stays
                // open so the user can retry.
                state.error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/** A chip for each reason an answer can be voted down for. */
@Composable
private fun feedbackSheetReasons(feedback: FeedbackUi, reason: FeedbackReason?, onPick: (FeedbackReason) -> Unit) {
    // One chip per reason, in enum order; a chip is marked selected when it equals the current
    // reason.
    FeedbackReason.entries.forEach {
        SelectableChip(stringResource(it.label), reason == it, !feedback.state.sending) { onPick(it) }
    }
}

/** The account's standard and advanced AI levels with the chosen one; null when there is no choice. */
@Composable
fun aiLevelChoice(): AiLevelChoice? {
    val app = LocalContext.current.app
    val account by app.account.status.collectAsStateWithLifecycle()
    val saved by app.settings.aiLevel.collectAsStateWithLifecycle()
    // Without a chosen level there is nothing to offer. Otherwise the first level in the account's
    // list counts as standard and the last as advanced; with a single level, both are the same
    // one.
    val chosen = chosenAiLevel(account.aiLevels, saved) ?: return null
    return AiLevelChoice(account.aiLevels.first(), account.aiLevels.last(), chosen)
}

/** The shown name of an AI level: every level but the advanced one is standard. */
@Composable
fun aiLevelName(level: AiLevel): String =
    stringResource(if (level == aiLevelChoice()?.advanced) R.string.ai_level_advanced else R.string.ai_level_standard)

/**
 * The translation-by footer — null when the translation isn't votable or has no subject.
 * With an AI level chosen, the label names that level.
 */
@Composable
fun rememberTranslationFeedback(session: LookupSession): FeedbackUi? {
    if (!session.translationVotable) return null
    val subject = session.translationSubject ?: return null
    val level = aiLevelChoice()?.chosen
    val label =
        if (level != null) stringResource(R.string.feedback_by_fusen_level, aiLevelName(level))
        else stringResource(R.string.feedback_by_fusen)
    // Keyed on session, so the same bound references are kept across recompositions until the
    // session changes.
    val onVote = remember(session) { session::voteTranslation }
    val onDetail = remember(session) { session::sendTranslationDetail }
    return FeedbackUi(FeedbackKind.TRANSLATION, label, subject, session.translationVoting, onVote, onDetail)
}

/** The explanation credit line — null when the explanation isn't votable or has no subject. */
@Composable
fun rememberExplanationFeedback(session: LookupSession): FeedbackUi? {
    if (!session.explanationVotable) return null
    val subject = session.explanationSubject ?: return null
    val label = stringResource(R.string.lookup_explanation_by)
    val onVote = remember(session) { session::voteExplanation }
    val onDetail = remember(session) { session::sendExplanationDetail }
    return FeedbackUi(FeedbackKind.EXPLANATION, label, subject, session.explanationVoting, onVote, onDetail)
}

/**
 * Builds a version-1 snapshot with the surface, engine, device and target. Each optional argument
 * is added only when it is non-null, so missing values are absent keys rather than JSON nulls.
 */
fun feedbackSnapshot(
    surface: String,
    engine: String,
    target: String,
    source: String? = null,
    model: String? = null,
    level: String? = null,
    passage: String? = null,
    word: String? = null,
    text: String? = null,
    pageKind: String? = null,
    bubbles: List<OcrBubble>? = null,
): JSONObject =
    JSONObject().apply {
        put("version", 1)
        put("surface", surface)
        put("engine", engine)
        // The device model and SDK level come from android.os.Build.
        put("device", JSONObject().put("model", Build.MODEL).put("sdk", Build.VERSION.SDK_INT))
        put("target", target)
        source?.let { put("source", it) }
        model?.let { put("model", it) }
        level?.let { put("level", it) }
        passage?.let { put("passage", it) }
        word?.let { put("word", it) }
        text?.let { put("text", it) }
        pageKind?.let { put("pageKind", it) }
        bubbles?.let {
            // Each bubble becomes an object holding only its text and its translation.
            put("bubbles", JSONArray(it.map { b ->
                JSONObject().put("text", b.text).put("translation", b.translation)
            }))
        }
    }

/** The installed app's version name and code, as its package declares them. */
fun appVersion(context: Context): Pair<String, Long> {
    // Flags 0 asks for the basic package info only.
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    @Suppress("DEPRECATION")
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    // A missing versionName becomes an empty string.
    return info.versionName.orEmpty() to code
}

/** The app's version for a snapshot's "app" field. */
fun appJson(context: Context): JSONObject =
    appVersion(context).let { (name, code) -> JSONObject().put("version", name).put("code", code) }

/**
 * Records a quick vote optimistically and sends it in the background, with no reason and no note.
 * Tapping the already chosen verdict withdraws it instead.
 */
fun voteFeedback(
    app: NotebookApplication,
    kind: FeedbackKind,
    state: VotingState,
    verdict: FeedbackVerdict,
    snapshot: () -> JSONObject,
    onFailed: () -> Unit,
) {
    // Tapping the lit thumb withdraws it.
    if (state.verdict == verdict) {
        // Withdrawal only clears the local state; no request is sent.
        state.verdict = null
        state.detailed = false
        state.error = null
        return
    }
    // The verdict lights up before the server answers, and sending locks both thumbs until the
    // request ends.
    state.verdict = verdict
    state.detailed = false
    state.error = null
    state.sending = true
    // The snapshot lambda is evaluated inside the coroutine, so it captures the values present at
    // send time.
    app.scope.launch(Dispatchers.Main) {
        try {
            app.account.sendAiFeedback(kind.wire, verdict.wire, null, null, snapshot().put("app", appJson(app)))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the scope is not treated as a failed
            // vote.
            throw e
        } catch (e: Exception) {
            // A failed vote turns the thumb off again and leaves the reporting to the caller's
            // onFailed; unlike a failed detail send, no error is stored in the state.
            state.verdict = null
            onFailed()
        } finally {
            // This runs on success, failure and cancellation alike, so the thumbs never stay
            // locked.
            state.sending = false
        }
    }
}

/**
 * Sends the detail sheet's report as a down verdict with the optional reason and the note.
 */
fun sendFeedbackDetail(
    app: NotebookApplication,
    context: Context,
    kind: FeedbackKind,
    state: VotingState,
    reason: FeedbackReason?,
    note: String,
    snapshot: () -> JSONObject,
) {
    // A second submit while one is in flight is dropped.
    if (state.sending) return
    state.sending = true
    state.error = null
    app.scope.launch(Dispatchers.Main) {
        try {
            // The verdict is always "down". The reason may be null, and the note may be empty when
            // a reason was picked.
            app.account.sendAiFeedback(kind.wire, "down", reason?.wire, note, snapshot().put("app", appJson(app)))
            // Set only after success. The sheet closes in response, and the footer switches to its
            // thanks text.
            state.detailed = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The message is shown inside the sheet, which stays open, and the verdict is kept.
            state.error = feedbackErrorText(context, e)
        } finally {
            state.sending = false
        }
    }
}

/**
 * Errors other than AccountApiException get the generic text. Among API errors, only NETWORK and
 * RATE_LIMITED have their own messages; every other kind falls back to the generic one.
 */
fun feedbackErrorText(context: Context, error: Throwable): String =
    if (error !is AccountApiException) {
        context.getString(R.string.feedback_error)
    } else when (error.kind) {
        AccountErrorKind.NETWORK -> context.getString(R.string.account_error_network)
        AccountErrorKind.RATE_LIMITED -> context.getString(R.string.feedback_error_limit)
        else -> context.getString(R.string.feedback_error)
    }
