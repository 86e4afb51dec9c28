package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import com.drabelor.lookup.R
import com.drabelor.lookup.sync.SyncStatus

/** Label of the sign-in button; asks to sign in again when sync needs it. */
private class SignInLabel(private val status: State<SyncStatus>) {
    /**
     * Reading status.value here makes the label recompose when sync starts or stops needing
     * sign-in.
     */
    @Composable
    fun RowScope.Content() {
        Text(
            stringResource(
                if (status.value.needsSignIn) R.string.sync_sign_in_again else R.string.sync_sign_in,
            ),
        )
    }
}
