/*
 * Draws the ic_sparkle drawable as an Icon fixed at a 28 dp square.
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
internal fun setupSparkleIcon() {
    // A null contentDescription marks the icon as decorative, so accessibility services skip it.
    Icon(
        painter = painterResource(R.drawable.ic_sparkle),
        contentDescription = null,
        modifier = Modifier.size(28.dp),
    )
}
