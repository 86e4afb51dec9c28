/*
 * Shows the word_image_change string as a label; as a RowScope extension it is called from
 * WordImageChangeButton's row content.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Composable
internal fun RowScope.WordImageChangeText() {
    Text(stringResource(R.string.word_image_change))
}
