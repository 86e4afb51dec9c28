/*
 * Renders the account_sign_in_email string, the same text as accountSignInEmailButtonText, as
 * unstyled Text in row content.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Composable
internal fun RowScope.accountSignInEmailOutlinedButtonText() {
    Text(
        text = stringResource(R.string.account_sign_in_email),
    )
}
