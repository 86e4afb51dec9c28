package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The request branch's passage text.
 */
internal class PassageTextContent(
    private val passageText: @Composable (LookupRequest, Modifier) -> Unit,
    private val request: LookupRequest,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The 8 dp end padding is the same as in EmptyPopupActionsIfNoRequest, so both keep one
        // end inset.
        passageText(request, Modifier.padding(end = 8.dp))
    }
}
