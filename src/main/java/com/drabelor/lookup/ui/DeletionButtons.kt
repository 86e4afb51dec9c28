/*
 * Shows two buttons in a flow row that answer a pending deletion question for the file identified
 * by question.fileId. Each one passes that id to sync.resolveDeletion with a different choice.
 * This code reads busy but never sets it, so its owner must toggle it. Reading busy.value during
 * composition redraws both buttons when it changes.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R
import com.drabelor.lookup.sync.DeletionChoice
import com.drabelor.lookup.sync.SyncDeletionStatus
import com.drabelor.lookup.sync.SyncService

/** Resolves a pending deletion: keep the file or apply the deletion. */
@Composable
internal fun FlowRowScope.DeletionButtons(
    sync: SyncService,
    question: SyncDeletionStatus,
    busy: MutableState<Boolean>,
) {
    // Keeping is the filled, more prominent button. It and the delete button are both disabled
    // whenever busy is true.
    Button(
        onClick = { sync.resolveDeletion(question.fileId, DeletionChoice.KEEP) },
        enabled = !busy.value,
    ) { Text(stringResource(R.string.sync_keep)) }
    // Applying the deletion happens on a single tap, because nothing here asks the user to
    // confirm.
    OutlinedButton(
        onClick = { sync.resolveDeletion(question.fileId, DeletionChoice.APPLY) },
        enabled = !busy.value,
        // The deleting action is drawn in the error colour.
        colors =
            ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) { Text(stringResource(R.string.sync_delete)) }
}
