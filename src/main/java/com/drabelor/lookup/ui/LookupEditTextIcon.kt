/*
 * Draws a 20 dp filled Edit icon labelled with the lookup_edit_text string for accessibility
 * services.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.R

@Composable
internal fun LookupEditTextIcon() {
    // The description is taken from resources rather than a literal, so screen readers speak it in
    // the device's language.
    Icon(
        imageVector = Icons.Filled.Edit,
        contentDescription = stringResource(R.string.lookup_edit_text),
        modifier = Modifier.size(20.dp),
    )
}
