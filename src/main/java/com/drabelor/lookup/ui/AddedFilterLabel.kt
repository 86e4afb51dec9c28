package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.drabelor.lookup.notebook.AddedFilter

/** A date filter's name in the menu. */
internal object AddedFilterLabel : @Composable (AddedFilter) -> String {
    /**
     * Resolved during composition, so each date filter's name follows the current locale.
     */
    @Composable
    override fun invoke(it: AddedFilter): String = stringResource(addedName(it))

}
