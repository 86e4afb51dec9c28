/*
 * Renders a looked-up word's AI explanation and turns explanation, account and translation
 * failures into readable messages. ExplanationView branches on the WordExplanation state. Its
 * finished branch stacks a title row with a save control, an optional dictionary quote of the
 * chosen sense, the labelled explanation parts and a footer. The sign-in branch reads the app's
 * account status flow, so only that branch recomposes when the status changes. The message helpers
 * fall through in a chain: explainErrorMessage handles the account API's codes,
 * notebookAiErrorMessage handles account error kinds, and translationErrorMessage handles
 * everything else.
 */
package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drabelor.lookup.R
import com.drabelor.lookup.account.AccountApiException
import com.drabelor.lookup.account.AccountErrorKind
import com.drabelor.lookup.account.AccountStatus
import com.drabelor.lookup.account.accountErrorInfo
import com.drabelor.lookup.account.Explanation
import com.drabelor.lookup.app
import com.drabelor.lookup.translation.SenseChoice
import com.drabelor.lookup.translation.TranslationException
import com.drabelor.lookup.translation.TranslationException.Reason
import java.io.IOException

/**
 * Renders one word's AI explanation state: nothing, in progress, a sign-in prompt,
 * a failure message, or the finished explanation with its save control.
 */
@Composable
fun ExplanationView(
    state: WordExplanation,
    word: String,
    pick: SenseChoice?,
    saved: Boolean,
    attaches: Boolean,
    onSave: (() -> Unit)?,
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier,
    ui: FeedbackUi? = null,
) {
    // The caller's modifier is applied to whichever container the branch builds, and the None
    // branch emits nothing, not even padding.
    when (state) {
        WordExplanation.None -> {}

        // The spinner shares the text's line.
        WordExplanation.Busy -> Row(
            modifier.padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 16dp indicator with a 2dp stroke is sized to sit on the same line as the
            // bodyMedium text, and the 8dp spacer separates the two.
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(
                stringResource(R.string.lookup_explaining, word),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Not an error: a setup prompt, worded after the account's current status,
        // with a sign-in button.
        WordExplanation.NeedsSignIn -> Row(
            modifier.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The status is collected only inside this branch, so the account flow is subscribed
            // only while the prompt is on screen. Without an initial value,
            // collectAsStateWithLifecycle needs a StateFlow and pauses collection when the
            // lifecycle falls below STARTED.
            val status by LocalContext.current.app
                .account.status.collectAsStateWithLifecycle()
            // weight(1f) gives the prompt all the width the button leaves, so a long prompt wraps
            // instead of pushing the button off the row.
            Text(
                notebookAiSetupText(status),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(onClick = onSignIn) { Text(stringResource(R.string.ai_sign_in)) }
        }

        is WordExplanation.Failed -> Row(
            modifier.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                state.message,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            // The two extra controls are independent, so a failure can show both the sign-in
            // button and the credits button, or neither.
            if (state.signIn) {
                TextButton(onClick = onSignIn) { Text(stringResource(R.string.ai_sign_in)) }
            }
            // This matches the raw account API code, the same literal that explainErrorMessage
            // checks.
            if (state.code == "insufficient_credits") GetCreditsButton()
        }

        is WordExplanation.Done -> Column(
            modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The save control sits at the end of the title row because the title takes the
            // remaining width.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The word inside the title takes the primary colour.
                val title = stringResource(R.string.lookup_explanation_title, word)
                val primary = MaterialTheme.colorScheme.primary
                val accented = buildAnnotatedString {
                    append(title)
                    // Only the first occurrence of the word in the formatted title is coloured.
                    // For a title "X for cat" and the word "cat", at is 6 and the span covers
                    // 6..9. An empty word gives at = 0 and an empty span, so nothing is coloured.
                    val at = title.indexOf(word)
                    if (at >= 0) {
                        addStyle(SpanStyle(color = primary), at, at + word.length)
                    }
                }
                // The style's localeList is set to Japanese so that Han characters in the title
                // use Japanese glyph forms.
                Text(
                    accented,
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 4.dp),
                    style = MaterialTheme.typography.titleLarge.copy(localeList = Japanese),
                )
                // A null onSave removes the control entirely, leaving the title to fill the row.
                if (onSave != null) {
                    IconButton(onSave) {
                        // The saved state is tested first, so once saved the check mark shows
                        // whatever attaches is. attaches then only chooses whether the description
                        // says "added" or "saved". When not saved, attaches picks the note-add
                        // icon; otherwise a plus icon appears whose description depends on whether
                        // a sense was picked.
                        when {
                            saved -> Icon(
                                Icons.Filled.Check,
                                contentDescription = stringResource(
                                    if (attaches) R.string.lookup_explanation_added_description
                                    else R.string.lookup_saved_description,
                                ),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                            // Adding onto a chosen note rather than saving a new one.
                            attaches -> Icon(
                                painterResource(R.drawable.ic_note_add),
                                contentDescription = stringResource(R.string.lookup_explanation_add),
                            )
                            else -> Icon(
                                Icons.Filled.Add,
                                contentDescription = stringResource(
                                    if (pick != null) R.string.lookup_explanation_save_sense
                                    else R.string.lookup_explanation_save,
                                ),
                            )
                        }
                    }
                }
            }
            // The sense the explanation is about, quoted from the dictionary.
            if (pick != null) {
                // The quote is padded at the end and bottom to separate it from the explanation
                // text below.
                PickedSense(
                    pick,
                    Modifier.fillMaxWidth().padding(end = 8.dp, bottom = 10.dp),
                )
            }
            // The explanation parts get the same 8dp end padding as the quote, so their right
            // edges line up.
            ExplanationParts(
                state.explanation,
                Modifier.padding(end = 8.dp),
            )
            // With feedback controls, the footer carries the attribution; without
            // them it stands alone.
            if (ui != null) FeedbackFooter(ui, Modifier.padding(top = 4.dp))
            else Text(
                stringResource(R.string.lookup_explanation_by),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * The sense number is one-based, taken from the sense's position in its entry. For example, the
 * third sense has index 2 and is shown as "3.". If the sense is not found by equality, indexOf
 * gives -1, and the number shown is 0.
 */
@Composable
private fun PickedSense(choice: SenseChoice, modifier: Modifier = Modifier) = DictionaryQuote(
    headword = choice.request.headword,
    reading = choice.request.reading,
    senseNumber = choice.entry.senses.indexOf(choice.sense) + 1,
    glosses = choice.sense.glosses,
    modifier = modifier,
)

/**
 * A dictionary entry laid out as a quotation: rule, headword, reading, origin, numbered
 * glosses.
 */
@Composable
fun DictionaryQuote(
    headword: String,
    reading: String?,
    senseNumber: Int?,
    glosses: List<String>,
    modifier: Modifier = Modifier,
) {
    // The outline colour is read here, in composition, because the drawBehind lambda below is not
    // composable.
    val rule = MaterialTheme.colorScheme.outlineVariant
    // This fixed label appears as a small bordered tag at the end of the headword row.
    val origin = "JMdict"
    val sense = stringResource(R.string.explanation_dictionary_sense)
    // The 13dp start padding leaves a 10dp gap after the 3dp bar drawn behind the content.
    Column(
        modifier
            // Accessibility reads the entry as one node with one label.
            .semantics(mergeDescendants = true) { contentDescription = sense }
            .drawBehind {
                // The rectangle is drawn from the top-left corner, 3dp wide converted to pixels
                // and as tall as the measured column, so the bar grows with the number of glosses.
                drawRect(
                    rule,
                    size = Size(3.dp.toPx(), size.height),
                )
            }
            .padding(start = 13.dp, top = 2.dp, end = 0.dp, bottom = 2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each child uses alignByBaseline, which overrides the Bottom alignment, so the headword,
        // reading and tag share one baseline despite their different text sizes.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                headword,
                modifier = Modifier.alignByBaseline(),
                style = MaterialTheme.typography.titleMedium.copy(localeList = Japanese),
            )
            // A reading is dropped when it is blank or identical to the headword, so a kana-only
            // headword is not shown twice.
            val showReading = reading?.takeIf { it.isNotBlank() && it != headword }
            if (showReading != null) {
                Text(
                    showReading,
                    modifier = Modifier.alignByBaseline(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall.copy(localeList = Japanese),
                )
            }
            // The weighted spacer pushes the origin tag to the end of the row.
            Spacer(Modifier.weight(1f))
            Text(
                origin,
                modifier = Modifier
                    .alignByBaseline()
                    .border(
                        0.5.dp,
                        MaterialTheme.colorScheme.outlineVariant,
                        RoundedCornerShape(4.dp),
                    )
                    .padding(horizontal = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Senses render as "2. first; second". A null senseNumber drops the prefix, and empty
        // glosses leave only the number.
        val body = buildAnnotatedString {
            if (senseNumber != null) {
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurfaceVariant)) {
                    append("$senseNumber. ")
                }
            }
            append(glosses.joinToString("; "))
        }
        Text(
            body,
            style = MaterialTheme.typography.bodyMedium.copy(localeList = Japanese),
        )
    }
}

@Composable
private fun ExplanationParts(explanation: Explanation, modifier: Modifier = Modifier) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The gloss is shown trimmed as a heading and is skipped when blank.
        if (explanation.gloss.isNotBlank()) {
            Text(
                explanation.gloss.trim(),
                style = MaterialTheme.typography.titleMedium.copy(localeList = Japanese),
            )
        }
        // Each non-blank part gets a small label above its text.
        listOf(
            R.string.explanation_meaning to explanation.meaning,
            R.string.explanation_nuance to explanation.nuance,
            R.string.explanation_grammar to explanation.grammar,
        ).filter { it.second.isNotBlank() }.forEach { (label, text) ->
            Column {
                // The pairs keep a fixed order of meaning, nuance and grammar. Blank parts are
                // filtered out before composing, so no label ever appears without its text.
                Text(
                    stringResource(label),
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The text is trimmed so that leading or trailing newlines from the response add
                // no extra space under the label.
                Text(
                    text.trim(),
                    style = MaterialTheme.typography.bodyMedium.copy(localeList = Japanese),
                )
            }
        }
    }
}

/**
 * Why an explanation failed, for someone using the feature: the codes the account API
 * sends are mapped to their own messages here, and any other error falls back to the
 * shared translation copy.
 */
fun explainErrorMessage(context: Context, error: Throwable): String {
    // Errors that do not come from the account API are handed to the translation messages, so
    // translationErrorMessage's own AccountApiException branch is never reached from here.
    if (error !is AccountApiException) return translationErrorMessage(context, error)
    // Out of credits with no balance reported gets its own sentence.
    if (
        error.code == "insufficient_credits" &&
        error.credits == null
    ) return context.getString(R.string.explain_error_no_credits)
    // The specific codes are tested before the error kind, so an "upstream_failed" error gets its
    // own message whatever its kind. Because the credits check above runs first,
    // "insufficient_credits" arrives here only when a balance was reported.
    return when (error.code) {
        "content_refused",
        -> context.getString(R.string.explain_error_refused)
        "upstream_failed" ->
            context.getString(R.string.explain_error_failed)
        "insufficient_credits" ->
            notebookAiErrorMessage(context, error)
        else -> when (error.kind) {
            // These three kinds get explanation-specific wording. Every other kind, including
            // BLOCKED, falls to notebookAiErrorMessage.
            AccountErrorKind.UNAVAILABLE ->
                context.getString(R.string.explain_error_unavailable)
            AccountErrorKind.RATE_LIMITED ->
                context.getString(R.string.explain_error_rate)
            AccountErrorKind.UPDATE_REQUIRED ->
                context.getString(R.string.explain_error_update)
            else -> notebookAiErrorMessage(context, error)
        }
    }
}

/** The prompt beside the sign-in button, worded after the account's [status]. */
@Composable
fun notebookAiSetupText(status: AccountStatus): String = stringResource(
    when {
        // needsSignIn is tested before the state, so a status that needs a fresh sign-in gets the
        // "again" wording even when it is also signed out. Every state other than SIGNED_OUT gets
        // the connect wording.
        status.needsSignIn -> R.string.ai_setup_sign_in_again
        status.state == AccountStatus.State.SIGNED_OUT -> R.string.ai_setup_sign_in
        else -> R.string.ai_setup_connect
    },
)

/** Why the account's AI work failed: a blocked account or an outdated app has its own words. */
fun notebookAiErrorMessage(context: Context, error: AccountApiException): String = when (error.kind) {
    // BLOCKED and UPDATE_REQUIRED have fixed messages. Every other kind passes through
    // accountErrorInfo to accountErrorText.
    AccountErrorKind.BLOCKED -> context.getString(R.string.notebook_ai_error_blocked)
    AccountErrorKind.UPDATE_REQUIRED -> context.getString(R.string.notebook_ai_error_update)
    else -> accountErrorText(context, accountErrorInfo(error))
}

/** Why a translation (or a key or settings check) failed, for any engine. */
fun translationErrorMessage(context: Context, error: Throwable): String = when (error) {
    is AccountApiException -> notebookAiErrorMessage(context, error)
    is IOException -> context.getString(R.string.account_error_network)
    is TranslationException -> context.getString(
        when (error.reason) {
            // The when has no else branch, so it must cover every Reason, and a newly added Reason
            // will not compile until it is mapped here.
            Reason.NO_KEY, Reason.NOT_CONFIGURED -> R.string.translation_error_setup
            Reason.KEY_REJECTED -> R.string.translation_error_key
            Reason.NOT_FOUND -> R.string.translation_error_not_found
            Reason.QUOTA -> R.string.translation_error_quota
            // Rate limiting reuses the account string, so account and translation limits read the
            // same.
            Reason.RATE_LIMITED -> R.string.account_error_rate_limited
            // Timeouts and network reasons share the message used for a bare IOException.
            Reason.TIMEOUT, Reason.NETWORK -> R.string.account_error_network
            Reason.TOO_LONG -> R.string.translation_error_too_long
            // A server failure, an unparseable response and an empty result all collapse into the
            // same generic failure text that the final else uses.
            Reason.SERVER, Reason.BAD_RESPONSE, Reason.EMPTY -> R.string.translation_error_failed
        },
    )
    else -> context.getString(R.string.translation_error_failed)
}

/** Whether the translation settings can mend [error]: a missing, refused or spent key, or a wrong server. */
fun fixableInSettings(error: Throwable): Boolean =
    error is TranslationException && error.reason in
        setOf(Reason.NO_KEY, Reason.NOT_CONFIGURED, Reason.KEY_REJECTED, Reason.NOT_FOUND, Reason.QUOTA)
