/*
 * Renders the setup_add_tile string, the same output as setupAddTileOutlinedButtonText, as
 * default-styled Text in row content.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Composable
internal fun RowScope.setupAddTileOutlinedButtonTextAlt() {
    Text(
        text = stringResource(R.string.setup_add_tile),
    )
}
