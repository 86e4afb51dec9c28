package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

/** The dismiss button reads "Close" after an error that can't be retried, "Cancel" otherwise. */
private class CloseOrCancelLabel(
    private val error: ReportError?,
) {

    @Composable
    operator fun RowScope.invoke() {
        // "Close" only when an error exists and can't be retried. A null error or a retryable one
        // keeps "Cancel".
        Text(stringResource(if (error != null && !error.retry) R.string.action_close else R.string.action_cancel))
    }
}
