/*
 * Shows the localized look-up text; the unused RowScope receiver only allows calls from Row
 * content, like the stats lambda_3.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Suppress("UnusedReceiverParameter")
@Composable
internal fun RowScope.StatsLookUpLabel() {
    Text(stringResource(R.string.stats_look_up))
}
