/*
 * Shows the words_filter_clear text as RowScope button content, the same string that
 * WordsClearFiltersLabel renders. A change to one does not reach the other.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

internal object WordsScreenLambda13 {
    val content: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.words_filter_clear))
    }
}
