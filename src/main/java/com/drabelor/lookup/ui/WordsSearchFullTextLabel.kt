/*
 * Supplies the search-in-full-text label as RowScope content for a button body, held once on the
 * object and shared by every caller.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

internal object WordsSearchFullTextLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.words_search_in_full_text))
    }
}
