/*
 * Draws a drop-down arrow icon described by the localized chart collection string, so screen
 * readers announce that text rather than a generic arrow.
 */
package com.drabelor.lookup.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Composable
internal fun StatsChartCollectionIcon() {
    Icon(Icons.Filled.ArrowDropDown, contentDescription = stringResource(R.string.stats_chart_collection))
}
