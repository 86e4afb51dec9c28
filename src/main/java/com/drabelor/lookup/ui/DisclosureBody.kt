/*
 * Lays out the body revealed inside a disclosure row as a full-width column that stacks the
 * caller's content. The AnimatedVisibilityScope receiver means it can only be called inside an
 * animated-visibility content block.
 */
package com.drabelor.lookup.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The body revealed inside a disclosure row. */
@Composable
private fun AnimatedVisibilityScope.DisclosureBody(content: @Composable ColumnScope.() -> Unit) {
    // Padding covers start, end and bottom only, so the body sits flush with whatever is above it.
    // Children are spaced 8dp apart.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}
