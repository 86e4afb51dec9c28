/*
 * Draws the terms-list row at a given index, with a divider above every row except the first.
 * Tapping a row writes its term into the shared editing state.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.drabelor.lookup.notebook.Term

/** The terms list's items slot with [items]/[editing] captured. */
private class TermsItemContent(
    private val items: List<Term>,
    private val editing: MutableState<Term?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val term = items[index]
        if (index > 0) HorizontalDivider()
        // Keyed on term, so the row keeps one edit callback across recompositions until its term
        // changes.
        val onEdit: () -> Unit = remember(term) { { editing.value = term } }
        TermRow(term, onEdit)
    }
}
