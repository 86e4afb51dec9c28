/*
 * Renders LookupSession.message as a single Text and renders nothing when it is null; the object
 * itself is the composable, so it fits any slot expecting a no-argument composable.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Only the session reference is kept; the message is read again on each invocation, never cached
 * here.
 */
internal class LookupPopupMessageText(
    private val session: LookupSession,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The session's message, if any, as a label-sized line in the primary color.
        session.message?.let { hint ->
            Text(
                text = hint,
                modifier = Modifier.padding(end = 8.dp, bottom = 8.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
