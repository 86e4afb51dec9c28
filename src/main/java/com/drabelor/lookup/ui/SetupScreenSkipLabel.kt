/*
 * Shows the localized skip text; the unused RowScope receiver only allows calls inside Row
 * content, such as lambda_3.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Suppress("UnusedReceiverParameter")
@Composable
internal fun RowScope.SetupScreenSkipLabel() {
    Text(stringResource(R.string.setup_skip))
}
