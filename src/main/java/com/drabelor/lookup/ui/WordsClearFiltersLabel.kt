/*
 * Provides the clear-filters text as RowScope button content, created once on the object and
 * reused by every caller.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

internal object WordsClearFiltersLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.words_filter_clear))
    }
}
