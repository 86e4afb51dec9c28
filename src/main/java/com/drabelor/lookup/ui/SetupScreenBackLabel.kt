/*
 * Shows the localized back text; the unused RowScope receiver only allows calls inside Row
 * content, such as lambda_2.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Suppress("UnusedReceiverParameter")
@Composable
internal fun RowScope.SetupScreenBackLabel() {
    Text(stringResource(R.string.action_back))
}
