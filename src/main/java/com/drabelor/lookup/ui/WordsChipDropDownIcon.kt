/*
 * Supplies a drop-down arrow for a filter chip, sized with FilterChipDefaults.IconSize so that it
 * matches the chip's own icon size.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object WordsChipDropDownIcon {
    /**
     * A null content description leaves the arrow unlabeled for screen readers.
     */
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowDropDown,
            contentDescription = null,
            modifier = Modifier.size(FilterChipDefaults.IconSize)
        )
    }
}
