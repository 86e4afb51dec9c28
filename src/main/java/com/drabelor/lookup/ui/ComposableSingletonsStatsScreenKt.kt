/*
 * Keeps three shared composable lambdas for the stats screen, two receiver-less icon slots and one
 * RowScope label slot, each created once as an object property.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$StatsScreenKt` {
    internal val lambda_1: @Composable () -> Unit = { StatsRangeDropDownIcon() }

    internal val lambda_2: @Composable () -> Unit = { StatsChartCollectionIcon() }

    internal val lambda_3: @Composable RowScope.() -> Unit = { StatsLookUpLabel() }
}
