/*
 * Supplies a stateless singleton lambda that a button renders as its content. invoke looks up
 * R.string.update_check through stringResource and shows it with a Material3 Text, wrapped in
 * optional trace markers. Whether the body runs at all depends on the $changed bits and on whether
 * the composer is skipping.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.res.StringResources_androidKt
import com.drabelor.lookup.R

// Label of the "check for updates" text button.
internal object `ComposableSingletons$UpdateUiKt$1` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(`$this$TextButton`: RowScope, `$composer`: Composer, `$changed`: Int) {
        // Attaches the source-information string to the current group for tooling. The skip check
        // and the Text call below do not depend on it.
        ComposerKt.sourceInformation(`$composer`, "C37@1765L37,37@1760L43:UpdateUi.kt#vkv5vd")
        // Skip rule: with $changed = 0x10 the masked value is 16, so the body is skipped while the
        // composer is skipping. With 0x11 or 0x00 the masked value is 17 or 0, and the Text is
        // emitted again.
        if ((`$changed` and 0x11 != 16 || !`$composer`.skipping)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -1780534881,
                    `$changed`,
                    -1,
                    "com.drabelor.lookup.ui.ComposableSingletons\$UpdateUiKt.lambda-1.<anonymous> (UpdateUi.kt:37)"
                )
            }
            TextKt.Text__4IGK_g(
                StringResources_androidKt.stringResource(
                    R.string.update_check,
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
            // Reached only when the masked bits equal 16 and the composer is skipping. It moves
            // past the content this group emitted earlier, so the previous label stays in place.
            `$composer`.skipToGroupEnd()
        }
    }
}
