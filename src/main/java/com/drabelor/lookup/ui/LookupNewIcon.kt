/*
 * Draws a 20 dp filled Close icon labelled with the lookup_new string.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.R

@Composable
internal fun LookupNewIcon() {
    // Uses the same Close glyph as CancelIcon and WordImageRemoveIcon, so only the spoken
    // description tells these three apart.
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.lookup_new),
        modifier = Modifier.size(20.dp),
    )
}
