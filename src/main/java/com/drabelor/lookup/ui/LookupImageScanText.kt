/*
 * Shows the lookup_image_scan string as a label; because it extends RowScope, it can only be
 * called within Row-scoped content.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Composable
internal fun RowScope.LookupImageScanText() {
    Text(stringResource(R.string.lookup_image_scan))
}
