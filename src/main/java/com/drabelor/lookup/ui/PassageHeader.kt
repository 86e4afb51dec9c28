package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.Entry

/**
 * The row above the passage: the step picker or the source-language label,
 * followed by the edit, copy, attach and clear actions. [editActions] takes
 * the actions' place while the passage is being edited.
 */
@Composable
fun PassageHeader(
    steps: BubbleSteps?,
    draft: String?,
    editActions: @Composable (String) -> Unit,
    request: LookupRequest?,
    session: LookupSession,
    clipboard: ClipboardManager,
    attachImage: ImagePicker?,
    onClear: (() -> Unit)?,
    openedForResults: MutableState<Boolean>,
    tallest: MutableState<Dp>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The stepper shows only while not editing; a draft switches the row back to the
        // source-language label.
        if (steps != null && draft == null) {
            BubbleStepper(steps, Modifier.offset(x = (-12).dp))
            // Pushes the actions to the row's end; the label branch takes the weight itself
            // instead.
            Spacer(Modifier.weight(1f))
        } else {
            SectionLabel(stringResource(R.string.lookup_source_language), Modifier.weight(1f))
        }
        // A draft means editing, so its actions replace the rest. Without a draft or a request,
        // the row holds only the stepper or label.
        if (draft != null) editActions(draft) else if (request != null) {
            // Clears any message, then starts editing from the current passage text.
            IconButton(onClick = { session.message = null; session.editedText = request.passage }) {
                Icon(
                    Icons.Default.Edit,
                    contentDescription = stringResource(R.string.lookup_edit_passage),
                )
            }
            IconButton(onClick = { clipboard.setText(AnnotatedString(request.passage)) }) {
                Icon(
                    Icons.Default.ContentCopy,
                    contentDescription = stringResource(R.string.lookup_copy_passage),
                )
            }
            if (attachImage != null) AttachImageButton(attachImage)
            // Resets the recorded tallest height and the results flag before handing off to
            // onClear.
            if (onClear != null) IconButton(onClick = {
                tallest.value = 0.dp; openedForResults.value = false; onClear()
            }) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = stringResource(R.string.lookup_dismiss),
                )
            }
        }
    }
}

/**
 * The row above the passage on the word detail's lookup page: the source-language label, or the
 * [entry]'s label when given one, and looking the passage up anew on the Lookup tab.
 */
@Composable
fun PassageHeader(session: LookupSession, entry: Entry?, onLookUpPassage: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionLabel(entry?.label ?: stringResource(R.string.lookup_source_language), Modifier.weight(1f))
        // Clears any message first, as the popup's header actions do.
        IconButton(onClick = { session.message = null; onLookUpPassage() }) { LookupInPassageIcon() }
    }
}
