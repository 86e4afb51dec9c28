/*
 * Chooses the send button's content from the draft and the last error: a small progress indicator
 * while sending, otherwise a text label.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.R

/**
 * The send button: a spinner while a report is being sent, otherwise its
 * label — "Try again" after an error.
 */
private class SendButtonContent(
    private val report: ReportDraft,
    private val error: ReportError?,
) {

    @Composable
    operator fun RowScope.invoke() {
        // Sending is checked first, so the spinner shows even when an error is also set.
        if (report.sending) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
        } else {
            // Any non-null error switches the label to try again, whatever its retry flag is.
            Text(
                stringResource(
                    if (error != null) R.string.report_try_again else R.string.report_send,
                ),
            )
        }
    }
}
