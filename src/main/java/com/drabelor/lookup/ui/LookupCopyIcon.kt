/*
 * Draws the app's ic_copy drawable as a 20 dp icon whose accessibility label is the lookup_copy
 * string.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.R

@Composable
internal fun LookupCopyIcon() {
    // Uses painterResource rather than a Material vector, so the image comes from the app's own
    // drawables.
    Icon(
        painter = painterResource(R.drawable.ic_copy),
        contentDescription = stringResource(R.string.lookup_copy),
        modifier = Modifier.size(20.dp),
    )
}
