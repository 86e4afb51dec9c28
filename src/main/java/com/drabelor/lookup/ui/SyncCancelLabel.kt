/*
 * Shows the localized cancel text; the RowScope receiver is unused and only restricts calls to Row
 * content.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Suppress("UnusedReceiverParameter")
@Composable
internal fun RowScope.SyncCancelLabel() {
    Text(stringResource(R.string.action_cancel))
}
