package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R
import com.drabelor.lookup.sync.SyncStatus

/** Label for the sign-in button; asks to sign in again when the status says so. */
@Composable
internal fun RowScope.SignInLabel(status: State<SyncStatus>) {
    // Reading status.value here recomposes the label when the status changes, so it swaps to the
    // sign-in-again text once needsSignIn becomes true.
    Text(
        stringResource(
            if (status.value.needsSignIn) R.string.sync_sign_in_again else R.string.sync_sign_in,
        ),
    )
}
