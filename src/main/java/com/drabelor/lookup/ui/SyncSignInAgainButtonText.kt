/*
 * Renders the sync_sign_in_again string resource as default-styled Text, usable only inside row
 * content through its RowScope receiver.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Composable
internal fun RowScope.syncSignInAgainButtonText() {
    Text(
        text = stringResource(R.string.sync_sign_in_again),
    )
}
