package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.drabelor.lookup.notebook.WordsSort

/** A sort order's name in the menu. */
internal object SortLabel : @Composable (WordsSort) -> String  {
    /**
     * Resolved during composition, so the name follows the current locale.
     */
    @Composable
    override fun invoke(s: WordsSort): String = stringResource(s.sortName())

}
