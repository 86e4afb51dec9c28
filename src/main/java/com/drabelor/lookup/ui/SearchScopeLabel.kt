/*
 * Turns a search scope into its localized menu name by looking up the string resource that
 * searchScopeName returns.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.drabelor.lookup.notebook.WordsSearchScope

/** A search scope's name in the menu. */
internal object SearchScopeLabel : @Composable (WordsSearchScope) -> String {
    @Composable
    override fun invoke(s: WordsSearchScope): String =
        stringResource(s.searchScopeName())

}
