package com.drabelor.lookup.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.Entry
import com.drabelor.lookup.notebook.EntryDraft

/** Closes the discard prompt and throws the edit away: releases the draft's screenshot (never
 *  one the stored [entry] already owns), drops the draft, leaves edit mode and then runs the
 *  pending [leaving] action, if any. */
@Composable
internal fun CancelEditButton(
    discarding: MutableState<Boolean>, draft: MutableState<EntryDraft?>, entry: Entry?,
    app: NotebookApplication, editing: MutableState<Boolean>, leaving: MutableState<(() -> Unit)?>,
) {
    // The pending leaving action runs last, once the draft is gone and edit mode is off, and is
    // then cleared so it fires once.
    TextButton(
        onClick = {
            discarding.value = false
            val current = draft.value
            if (current != null) {
                val newPath = current.screenshot
                // The stored entry still refers to its own screenshot, so only a file the draft
                // brought in is released; freeing the entry's file would break it.
                if (newPath != null && newPath != entry?.screenshot) {
                    app.releaseScreenshot(newPath)
                }
            }
            draft.value = null
            editing.value = false
            leaving.value?.invoke()
            leaving.value = null
        },
        content = { Text(stringResource(R.string.action_cancel)) },
    )
}
