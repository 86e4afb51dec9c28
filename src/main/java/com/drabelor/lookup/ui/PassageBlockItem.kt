package com.drabelor.lookup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lazy list item that shows the passage block.
 */
internal class PassageBlockItem(
    private val passageBlock: @Composable () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The LazyItemScope is not passed on, so passageBlock draws without item-scope modifiers.
        passageBlock()
    }
}
