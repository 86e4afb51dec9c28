/*
 * Renders a tune icon labeled with the words_options string in a BoxScope slot, so it can be
 * passed where box content is expected. It is built once on the object and reused.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

internal object WordsScreenLambda10 {
    val content: @Composable BoxScope.() -> Unit = {
        Icon(painterResource(R.drawable.ic_tune), contentDescription = stringResource(R.string.words_options))
    }
}
