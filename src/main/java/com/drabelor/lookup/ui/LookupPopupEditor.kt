package com.drabelor.lookup.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabelor.lookup.R
import com.drabelor.lookup.IncomingText

/**
 * Renders the editable lookup text with focus handling, plus the edit actions when showOptions is
 * set; typing only serves as a key for re-requesting focus.
 */
internal class LookupPopupEditor(
    private val session: LookupSession,
    private val typing: Boolean,
    private val editActions: @Composable (text: String) -> Unit,
) : @Composable (String, Boolean) -> Unit {

    @Composable
    override fun invoke(text: String, showOptions: Boolean) {
        val inputFocus = remember { FocusRequester() }
        // The edited text uses the Japanese type ramp at body-large scale.
        val editedStyle = japaneseStyle(MaterialTheme.typography.bodyLarge
            .copy(fontSize = 20.sp, lineHeight = 32.sp))
        // The TextField edits a TextFieldValue so the IME composition stays intact; the
        // String is handed to the session. The value is reset whenever the incoming text
        // differs from it.
        var edit by remember { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
        // A reset drops any IME composition and puts the caret at the end of the incoming text.
        if (edit.text != text) edit = TextFieldValue(text, TextRange(text.length))
        val keyboardOptions = @Suppress("DEPRECATION") KeyboardOptions(imeAction = ImeAction.Done)
        val keyboardActions = KeyboardActions(onDone = { session.lookUpEdited() })
        @Suppress("DEPRECATION")
        OutlinedTextField(
            value = edit,
            // A typed line break looks up the edited text; a paste made outside any IME
            // composition updates the text and then looks it up as well.
            onValueChange = { new ->
                when {
                    // The line break itself is never stored: neither edit nor the session text
                    // changes, so the field keeps the text as it was.
                    IncomingText.lineBreakTyped(edit.text, new.text) -> session.lookUpEdited()
                    else -> {
                        // Requiring no composition on either side keeps IME commits from counting
                        // as pastes.
                        val pasted = edit.composition == null && new.composition == null &&
                            IncomingText.pasted(edit.text, new.text)
                        // Caret, selection or composition changes alone don't reach the session.
                        if (new.text != edit.text) session.editedText = new.text
                        edit = new
                        // Runs after setEditedText so the lookup sees the pasted text.
                        if (pasted) session.lookUpEdited()
                    }
                }
            },
            // Grow and shrink smoothly as the content changes.
            modifier =
                Modifier
                    .padding(top = 4.dp, end = 8.dp)
                    .animateContentSize(tween(200))
                    .fillMaxWidth()
                    .focusRequester(inputFocus),
            textStyle = editedStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            placeholder = { Text(stringResource(R.string.editor_text_label), style = editedStyle) },
            maxLines = 5,
        )

        // Re-request focus whenever the window regains it or the typing state changes.
        val windowFocused = LocalWindowInfo.current.isWindowFocused
        // Keyed on both, so a typing change re-requests focus even while the window keeps it;
        // nothing happens while the window is unfocused.
        LaunchedEffect(windowFocused, typing) {
            if (windowFocused) inputFocus.requestFocus()
        }

        // The edit actions sit right-aligned in a row under the field.
        if (showOptions) {
            Row(modifier = Modifier.padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                editActions(text)
            }
        }
    }
}
