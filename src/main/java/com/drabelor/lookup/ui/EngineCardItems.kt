/*
 * Adds an engine card's title items to a flow row: an optional sparkle icon, the title, and an
 * optional pill-shaped badge, each centred vertically. Both extras appear only when recommended is
 * true, so other cards show just the title.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.R

/** The card's title line, with a sparkle mark and a badge when the engine is recommended. */
@Composable
internal fun FlowRowScope.EngineCardItems(recommended: Boolean, title: String) {
    if (recommended) {
        // The icon has no content description because the badge text already states the
        // recommendation.
        Icon(
            painterResource(R.drawable.ic_sparkle),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(18.dp).align(Alignment.CenterVertically),
        )
    }
    // In a flow row, the badge can wrap onto a new line beneath a long title.
    Text(title, Modifier.align(Alignment.CenterVertically), style = MaterialTheme.typography.titleMedium)
    if (recommended) {
        // Clipping before the background gives a pill shape, since 50 percent corners round to
        // half the height. Padding after the background keeps the fill behind the text's margin.
        Text(
            stringResource(R.string.settings_engine_recommended),
            Modifier
                .align(Alignment.CenterVertically)
                .clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.primaryContainer)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
