/*
 * Draws the app's ic_tile_lookup drawable at 20 dp, labelled with the lookup_in_passage string for
 * screen readers.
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
internal fun LookupInPassageIcon() {
    // The R.drawable reference is checked at build time, so removing or renaming the drawable
    // breaks compilation.
    Icon(
        painter = painterResource(R.drawable.ic_tile_lookup),
        contentDescription = stringResource(R.string.lookup_in_passage),
        modifier = Modifier.size(20.dp),
    )
}
