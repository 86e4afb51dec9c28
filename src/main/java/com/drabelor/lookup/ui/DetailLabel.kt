/*
 * Resolves a DetailFilter's name resource to a string, callable only from composable code.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.drabelor.lookup.notebook.DetailFilter

object DetailLabel {
    @Composable
    fun label(detail: DetailFilter): String = stringResource(detailName(detail))
}
