/*
 * Shows the localized email sign-in text; the RowScope receiver goes unused and only confines
 * calls to Row content.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Suppress("UnusedReceiverParameter")
@Composable
internal fun RowScope.SyncSignInEmailLabel() {
    Text(stringResource(R.string.account_sign_in_email))
}
