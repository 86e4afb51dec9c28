/*
 * Renders the account_sign_in_email string resource as unstyled Text inside row content.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Composable
internal fun RowScope.accountSignInEmailButtonText() {
    // stringResource resolves against the current locale during composition.
    Text(
        text = stringResource(R.string.account_sign_in_email),
    )
}
