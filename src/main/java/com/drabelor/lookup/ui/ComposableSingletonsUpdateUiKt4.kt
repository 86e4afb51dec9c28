/*
 * Supplies a stateless singleton lambda shown as the content of a Button. invoke looks up
 * R.string.update_install through stringResource and passes it to a Material3 Text. It runs that
 * body only when the $changed bits or a non-skipping composer require it, and it emits trace start
 * and end markers around the body while a trace is in progress.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.res.StringResources_androidKt
import com.drabelor.lookup.R

// Label of the "install" button.
internal object `ComposableSingletons$UpdateUiKt$4` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(`$this$Button`: RowScope, `$composer`: Composer, `$changed`: Int) {
        ComposerKt.sourceInformation(`$composer`, "C60@3112L39,60@3107L45:UpdateUi.kt#vkv5vd")
        // Body runs unless the masked bits equal 16 and the composer is skipping. For example,
        // $changed = 0x10 skips, while 0x00 gives 0 and re-emits the label.
        if ((`$changed` and 0x11 != 16 || !`$composer`.skipping)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1653162632,
                    `$changed`,
                    -1,
                    "com.drabelor.lookup.ui.ComposableSingletons\$UpdateUiKt.lambda-4.<anonymous> (UpdateUi.kt:60)"
                )
            }
            // Only the resolved string and the composer carry values; the nulls and zeros fill the
            // other positional parameters of this Text overload.
            TextKt.Text__4IGK_g(
                StringResources_androidKt.stringResource(
                    R.string.update_install,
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
            // Skips to the end of this group, leaving the label emitted by an earlier run in
            // place.
            `$composer`.skipToGroupEnd()
        }
    }
}
