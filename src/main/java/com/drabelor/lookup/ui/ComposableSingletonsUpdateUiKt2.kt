/*
 * Supplies a stateless singleton lambda used as a text button's content. invoke shows the string
 * R.string.update_check_again with a Material3 Text. It skips that work when the $changed bits and
 * the composer show nothing to redo, and it brackets the work with trace markers only while a
 * trace is running.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.res.StringResources_androidKt
import com.drabelor.lookup.R

// Label of the "check again" text button.
internal object `ComposableSingletons$UpdateUiKt$2` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(`$this$TextButton`: RowScope, `$composer`: Composer, `$changed`: Int) {
        ComposerKt.sourceInformation(`$composer`, "C46@2291L43,46@2286L49:UpdateUi.kt#vkv5vd")
        // The mask keeps bits 0x01 and 0x10. For example, $changed = 0x10 gives 16 and allows a
        // skip, while 0x01 gives 1 and forces the Text to be emitted.
        if ((`$changed` and 0x11 != 16 || !`$composer`.skipping)) {
            if (ComposerKt.isTraceInProgress()) {
                // Opens a trace event for this lambda only while a trace is in progress. The
                // guarded traceEventEnd below closes it after the Text call.
                ComposerKt.traceEventStart(
                    726017943,
                    `$changed`,
                    -1,
                    "com.drabelor.lookup.ui.ComposableSingletons\$UpdateUiKt.lambda-2.<anonymous> (UpdateUi.kt:46)"
                )
            }
            TextKt.Text__4IGK_g(
                StringResources_androidKt.stringResource(
                    R.string.update_check_again,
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
            // Taken when the flags allow a skip and the composer is skipping. The previously
            // emitted label is kept without calling stringResource or Text.
            `$composer`.skipToGroupEnd()
        }
    }
}
