/*
 * Supplies a stateless singleton lambda rendered inside a Button's row. invoke resolves
 * R.string.update_download with stringResource and draws it with a Material3 Text. A skip check on
 * the $changed bits and the composer's skipping state runs first, and trace markers wrap the body
 * only while tracing is active.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.res.StringResources_androidKt
import com.drabelor.lookup.R

// Label of the "download" button.
internal object `ComposableSingletons$UpdateUiKt$3` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(`$this$Button`: RowScope, `$composer`: Composer, `$changed`: Int) {
        ComposerKt.sourceInformation(`$composer`, "C54@2694L40,54@2689L46:UpdateUi.kt#vkv5vd")
        // A masked $changed of exactly 16 together with a skipping composer sends control to
        // skipToGroupEnd. Any other value, such as 0x11 giving 17, runs the body.
        if ((`$changed` and 0x11 != 16 || !`$composer`.skipping)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1135920389,
                    `$changed`,
                    -1,
                    "com.drabelor.lookup.ui.ComposableSingletons\$UpdateUiKt.lambda-3.<anonymous> (UpdateUi.kt:54)"
                )
            }
            // The label is resolved through stringResource on each run of the body, so it follows
            // the resources of the current configuration, such as the locale. Only the string and
            // the composer carry real values here, and the nulls and zeros fill the remaining
            // positional parameters of this Text overload.
            TextKt.Text__4IGK_g(
                StringResources_androidKt.stringResource(
                    R.string.update_download,
                    `$composer`,
                    0
                ),
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                `$composer`,
                0,
                0,
                131070
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // Keeps the earlier output of this group when nothing requires the label to be
            // redrawn.
            `$composer`.skipToGroupEnd()
        }
    }
}
