/*
 * Draws the ic_tile_lookup drawable as an Icon fixed at a 28 dp square, and it needs no receiver
 * scope.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.R

@Composable
internal fun setupTileLookupIcon() {
    // A null contentDescription makes screen readers skip this icon as decorative.
    Icon(
        painter = painterResource(R.drawable.ic_tile_lookup),
        contentDescription = null,
        modifier = Modifier.size(28.dp),
    )
}
