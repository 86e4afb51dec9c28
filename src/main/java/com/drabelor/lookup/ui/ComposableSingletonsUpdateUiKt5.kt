/*
 * Supplies a stateless singleton lambda used as a text button's content. invoke resolves
 * R.string.update_open_settings via stringResource and shows it with a Material3 Text. It first
 * checks the $changed bits against the composer's skipping state, so an unchanged call can reuse
 * the earlier output, and it adds trace markers only while a trace is running.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.res.StringResources_androidKt
import com.drabelor.lookup.R

// Label of the "open settings" text button.
internal object `ComposableSingletons$UpdateUiKt$5` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(`$this$TextButton`: RowScope, `$composer`: Composer, `$changed`: Int) {
        ComposerKt.sourceInformation(`$composer`, "C61@3229L45,61@3224L51:UpdateUi.kt#vkv5vd")
        // With $changed masked by 0x11, a value of 16 plus a skipping composer leads to
        // skipToGroupEnd. A value of 17 or 0, for instance from $changed = 0x11 or 0x00, renders
        // the label again.
        if ((`$changed` and 0x11 != 16 || !`$composer`.skipping)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1415674267,
                    `$changed`,
                    -1,
                    "com.drabelor.lookup.ui.ComposableSingletons\$UpdateUiKt.lambda-5.<anonymous> (UpdateUi.kt:61)"
                )
            }
            // The string is looked up on every run of the body, so it reflects the resources
            // current at that composition; the nulls and zeros fill the remaining positional Text
            // parameters.
            TextKt.Text__4IGK_g(
                StringResources_androidKt.stringResource(
                    R.string.update_open_settings,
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
            // Closes the trace event opened above, under the same isTraceInProgress guard.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // Reached only on the skip path; the label emitted by an earlier run stays in place.
            `$composer`.skipToGroupEnd()
        }
    }
}
