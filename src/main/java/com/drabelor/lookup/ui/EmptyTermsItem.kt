package com.drabelor.lookup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Empty-state item's composable slot with [adding] captured; fills 60% of the list's height. */
private class EmptyTermsItem(private val adding: MutableState<Boolean>) :
    @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Tapping add sets adding to true. The 0.6 fraction makes the empty state 60% of the
        // list's maximum height.
        EmptyTerms(
            onAddClick = { adding.value = true },
            modifier = with(scope) { Modifier.fillParentMaxHeight(fraction = 0.6f) },
        )
    }
}
