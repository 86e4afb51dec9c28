/*
 * Shows a bubble list's hint, the string resource that its words name as the hint, as small text
 * in the theme's muted surface colour.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.BubbleHintItem(list: BubbleList) {
    // Resolved per composition, so the hint follows the current locale.
    val hint = stringResource(list.words.hint)
    Text(
        hint,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
    )
}
