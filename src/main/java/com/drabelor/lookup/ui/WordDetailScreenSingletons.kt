/*
 * Holds reusable composable slot contents for a word detail screen: icons for cancel, preview,
 * save, quiz, tags, the overflow menu and back, and text labels for discard, keep editing, remove
 * example, add image and cancel. Each property is a val on an object, so it is built once and the
 * same lambda instance is handed to every caller on every recomposition. Entries differ mainly in
 * receiver type: plain () -> Unit for icon or text slots, RowScope for button content. Strings and
 * icons resolve from resources only when composed, so they follow the current locale.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

/**
 * Several entries render the same string (action_discard in five, detail_edit_keep_editing in
 * four), and a change to one does not reach the others, so each one a screen uses has to be edited
 * on its own.
 */
object WordDetailScreenSingletons {
    internal val lambda_1: @Composable (() -> Unit) =  {
        Icon(
            painter = painterResource(id = R.drawable.ic_cancel_24),
            contentDescription = stringResource(R.string.action_cancel),
        )
    }

    internal val lambda_2: @Composable (() -> Unit) =  {
        Text(stringResource(R.string.action_discard))
    }

    internal val lambda_3: @Composable (() -> Unit) =  {
        Text(stringResource(R.string.detail_edit_keep_editing))
    }

    internal val lambda_4: @Composable (() -> Unit) =  {
        Icon(
            painter = painterResource(id = R.drawable.ic_visibility),
            contentDescription = stringResource(R.string.detail_preview),
        )
    }

    internal val lambda_5: @Composable (() -> Unit) =  {
        Icon(
            painter = painterResource(id = R.drawable.ic_done_24),
            contentDescription = stringResource(R.string.action_save),
        )
    }

    /**
     * The RowScope receiver fits slots typed RowScope.() -> Unit, such as Material3 Button or
     * TextButton content, and cannot be passed where a plain () -> Unit is expected.
     */
    internal val lambda_6: @Composable RowScope.() -> Unit =  {
        Text(stringResource(R.string.word_example_remove))
    }

    internal val lambda_7: @Composable RowScope.() -> Unit =  {
        Text(stringResource(R.string.detail_edit_keep_editing))
    }

    internal val lambda_8: @Composable (() -> Unit) =  {
        Text(stringResource(R.string.action_discard))
    }

    internal val lambda_9: @Composable (() -> Unit) =  {
        Icon(
            painter = painterResource(id = R.drawable.ic_quiz),
            contentDescription = stringResource(R.string.menu_quiz),
        )
    }

    internal val lambda_10: @Composable RowScope.() -> Unit =  {
        Text(stringResource(R.string.cancel))
    }

    internal val lambda_11: @Composable RowScope.() -> Unit =  {
        Text(stringResource(R.string.action_discard))
    }

    internal val lambda_12: @Composable (() -> Unit) =  {
        Icon(
            painter = painterResource(id = R.drawable.ic_label_24),
            contentDescription = stringResource(R.string.detail_edit_tags),
        )
    }

    internal val lambda_13: @Composable RowScope.() -> Unit =  {
        Text(stringResource(R.string.detail_edit_keep_editing))
    }

    internal val lambda_14: @Composable RowScope.() -> Unit =  {
        Text(stringResource(R.string.action_discard))
    }

    internal val discardButtonLabel: @Composable RowScope.() -> Unit =  {
        Text(stringResource(R.string.action_discard))
    }

    internal val lambda_16: @Composable RowScope.() -> Unit =  {
        Text(stringResource(R.string.word_add_image))
    }

    internal val keepEditingButtonLabel: @Composable RowScope.() -> Unit =  {
        Text(stringResource(R.string.detail_edit_keep_editing))
    }

    internal val lambda_18: @Composable (() -> Unit) =  {
        Icon(
            painter = painterResource(id = R.drawable.ic_more_vert_24),
            contentDescription = stringResource(R.string.action_more),
        )
    }

    /**
     * The content description gives screen readers a label, because the icon has no visible text.
     */
    internal val lambda_19: @Composable (() -> Unit) =  {
        Icon(
            painter = painterResource(id = R.drawable.ic_arrow_back_24),
            contentDescription = stringResource(R.string.content_desc_back),
        )
    }
}
