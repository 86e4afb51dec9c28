package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

/**
 * Label of the delete collection dialog's confirm button: the remaining wait while [waiting],
 * plain "Delete" otherwise.
 */
@Composable
internal fun RowScope.DeleteCollectionButtonLabel(waiting: Boolean, waitDelegate: MutableIntState) {
    Text(
        if (waiting) {
            // Reading intValue here during composition makes the label recompose whenever the
            // delegate changes, so the countdown updates on screen.
            stringResource(R.string.collection_delete_wait, waitDelegate.intValue)
        } else {
            stringResource(R.string.action_delete)
        },
    )
}
