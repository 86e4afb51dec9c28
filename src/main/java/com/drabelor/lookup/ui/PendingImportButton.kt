/*
 * Renders a text button that sets the shared pending-import state to null when tapped.
 */
package com.drabelor.lookup.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

/** Dismiss button of the pending-import dialog: clears the pending import. */
@Composable
internal fun PendingImportButton(state: MutableState<PendingImport?>) {

        // Remembering the lambda keeps one instance across recompositions, and it writes to the
        // state passed on first composition.
        val onDismiss = remember { { state.value = null } }
        TextButton(onDismiss) {
            Text(stringResource(R.string.import_pending_dismiss))
        }

}
