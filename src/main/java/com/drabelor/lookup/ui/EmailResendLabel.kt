package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

/** The Resend button's label - the countdown in whole seconds while waiting, plain once it can be tapped. */
@Composable
private fun RowScope.EmailResendLabel(resendAt: Long, now: MutableLongState) {
    Text(
        if (now.longValue >= resendAt) {
            stringResource(
                R.string.email_resend,
            )
        } else {
            // Rounds up, so 1,500 ms left shows (1500 + 999) / 1000 = 2, and 1 ms left shows 1,
            // never 0.
            stringResource(R.string.email_resend_in, ((resendAt - now.longValue + 999) / 1_000).toInt())
        },
    )
}
