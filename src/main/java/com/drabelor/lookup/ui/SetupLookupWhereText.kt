/*
 * Renders the setup_lookup_where string resource as Text inside a column.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Composable
internal fun ColumnScope.setupLookupWhereText() {
    // bodyMedium is read from the enclosing MaterialTheme, so the font size follows that theme's
    // typography.
    Text(
        text = stringResource(R.string.setup_lookup_where),
        style = MaterialTheme.typography.bodyMedium,
    )
}
