/*
 * Holds one shared composable lambda per setup-screen slot, each only calling a named composable,
 * so the same lambda object is passed on every recomposition instead of a new one. Most take a
 * RowScope receiver to fit Row-style content slots; lambda_4, lambda_5 and lambda_9 take no
 * receiver, and lambda_11 takes ColumnScope.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * A property's number does not match its callee's number (lambda_4 calls
 * SetupScreenJapaneseLabel), so find a slot by the function it calls, not by its index.
 */
internal object `ComposableSingletons$SetupScreenKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = { SetupScreenLambda1() }

    internal val lambda_2: @Composable RowScope.() -> Unit = { SetupScreenBackLabel() }

    internal val lambda_3: @Composable RowScope.() -> Unit = { SetupScreenSkipLabel() }

    internal val lambda_4: @Composable () -> Unit = { SetupScreenJapaneseLabel() }

    internal val lambda_5: @Composable () -> Unit = { SetupScreenLambda10() }

    internal val lambda_6: @Composable RowScope.() -> Unit = { SetupScreenLambda11() }

    internal val lambda_7: @Composable RowScope.() -> Unit = { SetupScreenLambda12() }

    internal val lambda_8: @Composable RowScope.() -> Unit = { SetupScreenLambda13() }

    internal val lambda_9: @Composable () -> Unit = { SetupScreenLambda14() }

    internal val lambda_10: @Composable RowScope.() -> Unit = { SetupScreenLambda2() }

    internal val lambda_11: @Composable ColumnScope.() -> Unit = { SetupScreenLambda3() }

    internal val lambda_12: @Composable RowScope.() -> Unit = { SetupScreenLambda4() }

    internal val lambda_13: @Composable RowScope.() -> Unit = { SetupScreenLambda5() }

    internal val lambda_14: @Composable RowScope.() -> Unit = { SetupScreenLambda6() }
}
