/*
 * Draws the same drop-down arrow as the chart collection icon but describes it with the localized
 * range string, so assistive tools can tell the two apart.
 */
package com.drabelor.lookup.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Composable
internal fun StatsRangeDropDownIcon() {
    Icon(Icons.Filled.ArrowDropDown, contentDescription = stringResource(R.string.stats_range))
}
