/*
 * Draws a 20 dp filled Check icon labelled with the lookup_edit_done string for accessibility
 * services.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.R

@Composable
internal fun LookupEditDoneIcon() {
    // Sized at 20 dp like the other icons in this package, so swapping one icon for another keeps
    // the layout unchanged.
    Icon(
        imageVector = Icons.Filled.Check,
        contentDescription = stringResource(R.string.lookup_edit_done),
        modifier = Modifier.size(20.dp),
    )
}
