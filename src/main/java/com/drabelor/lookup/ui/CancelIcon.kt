/*
 * Draws a 20 dp filled Close icon labelled with the action_cancel string, so screen readers
 * announce it as a cancel action.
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
internal fun CancelIcon() {
    // The label is read from string resources rather than a literal, so it is translated with the
    // rest of the app's strings.
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.action_cancel),
        modifier = Modifier.size(20.dp),
    )
}
