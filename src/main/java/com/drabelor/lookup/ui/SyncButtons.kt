/*
 * Shows the sync-now and sign-out buttons in a flow row. Their click handlers come from
 * syncNowAction and signOutAction, which call the service directly. Both buttons are disabled
 * while busy is true.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R
import com.drabelor.lookup.sync.SyncService
import com.drabelor.lookup.sync.SyncStatus

/** The sync-now and sign-out buttons. */
@Composable
internal fun FlowRowScope.SyncButtons(
    sync: SyncService,
    busy: MutableState<Boolean>,
    status: State<SyncStatus>,
) {
    // This button also turns off while the status reports syncing, so a sync already running can't
    // be started again from here. For example, with busy false and syncing true, it stays
    // disabled.
    OutlinedButton(
        onClick = syncNowAction(sync),
        enabled = !busy.value && !status.value.syncing,
    ) { Text(stringResource(R.string.sync_now)) }
    // Sign-out does not check syncing, so it stays usable in the middle of a sync.
    OutlinedButton(
        onClick = signOutAction(sync),
        enabled = !busy.value,
    ) { Text(stringResource(R.string.sync_sign_out)) }
}
