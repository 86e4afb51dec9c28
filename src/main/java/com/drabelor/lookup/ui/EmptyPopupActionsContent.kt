/*
 * Renders the two controls that fill the empty popup's FlowRow: a chip that looks up the copied
 * text and a tonal Listen button. The class is itself the composable lambda a FlowRow content slot
 * expects, and it ignores the FlowRowScope it receives. Each control depends on its own input, so
 * the row may show both, either or neither.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

/**
 * The Look up copied / Listen buttons that fill the `FlowRow` of the empty popup actions.
 */
internal class EmptyPopupActionsContent(
    private val copied: Boolean,
    private val onLookUpCopied: () -> Unit,
    private val readScreen: ReadScreen?,
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // The chip is only offered when copied is true.
        if (copied) {
            AssistChip(
                onClick = onLookUpCopied,
                label = { Text(stringResource(R.string.lookup_copied)) },
                leadingIcon = {
                    Icon(
                        painter = painterResource(R.drawable.ic_content_copy_24),
                        contentDescription = null,
                        modifier = Modifier.size(AssistChipDefaults.IconSize),
                    )
                },
            )
        }
        // With a null readScreen there is no Listen button at all; otherwise its onRead runs on
        // click.
        readScreen?.let {
            // The icon has no content description because the Listen text beside it already names
            // the action.
            FilledTonalButton(
                onClick = it.onRead,
                content = {
                    Icon(
                        painter = painterResource(R.drawable.ic_volume_up_24),
                        contentDescription = null,
                        modifier = Modifier.size(ButtonDefaults.IconSize),
                    )
                    Spacer(Modifier.width(ButtonDefaults.IconSpacing))
                    Text(stringResource(R.string.lookup_listen))
                },
            )
        }
    }
}
