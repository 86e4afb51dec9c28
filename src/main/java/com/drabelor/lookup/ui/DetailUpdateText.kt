/*
 * Shows the detail_update string as a label, for use inside Row-scoped content such as a button's.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Composable
internal fun RowScope.DetailUpdateText() {
    Text(stringResource(R.string.detail_update))
}
