/*
 * Emits one navigation bar item for each of Lookup, Words, Collections and Stats, marks the item
 * equal to the current tab as selected, and reports clicks through the callback.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

@Composable
private fun RowScope.MainNavigationBarItems(tab: MainTab, onSelectTab: (MainTab) -> Unit) {
    // Settings is not in this list, so while Settings is open no item shows as selected.
    listOf(MainTab.Lookup, MainTab.Words, MainTab.Collections, MainTab.Stats).forEach { item ->
        val selected = item == tab
        // Labels are kept to one line and cut off with an ellipsis, so long labels do not wrap.
        NavigationBarItem(
            selected = selected,
            onClick = {
                onSelectTab(item)
            },
            icon = { MainTabIcon(item) },
            label = {
                Text(
                    stringResource(item.labelRes),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            },
        )
    }
}
