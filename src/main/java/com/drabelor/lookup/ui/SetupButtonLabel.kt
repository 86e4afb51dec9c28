/*
 * Labels a setup button, showing the start string on the last step and the next string on every
 * earlier one.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Composable
internal fun RowScope.SetupButtonLabel(last: Boolean) {
    Text(stringResource(if (last) R.string.setup_start else R.string.setup_next))
}
