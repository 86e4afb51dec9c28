/*
 * Renders the setup_back_to_dictionary string resource as default-styled Text, and the RowScope
 * receiver restricts its use to row content lambdas.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

@Composable
internal fun RowScope.setupBackToDictionaryButtonText() {
    Text(
        text = stringResource(R.string.setup_back_to_dictionary),
    )
}
