/*
 * Composable lambda that shows EmptyPopupActions, with 8 dp end padding, only while there is no
 * lookup request.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows [EmptyPopupActions] when there is no request.
 */
internal class EmptyPopupActionsIfNoRequest(
    private val request: LookupRequest?,
    private val onLookUpCopied: () -> Unit,
    private val readScreen: ReadScreen?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Any non-null request leaves this slot empty.
        if (request == null) EmptyPopupActions(
            onLookUpCopied,
            readScreen,
            Modifier.padding(end = 8.dp),
        )
    }
}
