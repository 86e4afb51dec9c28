/*
 * Holds forty composable lambda instances as fields of one object, each built by
 * composableLambdaInstance around one of the `ComposableSingletons$TranslationUiKt$N` objects.
 * Thirteen fields are typed as content with a RowScope receiver, which is the shape of a Button or
 * TextButton content slot. The other twenty-seven take only the Composer and the changed bits. The
 * fields are set once, in declaration order, when the object is first accessed. From then on every
 * reader of a field gets the same instance rather than a new lambda per composition.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, remembered composable lambda instances used by the translation UI.
object `ComposableSingletons$TranslationUiKt` {
    /**
     * The integer is the key handed to the runtime for this lambda, and false is the tracked
     * argument. The cast is checked at run time only against Function3, because the type arguments
     * are erased. So the wrapped object's invoke has to accept a RowScope, a Composer and an Int
     * for calls through this field to succeed.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(936093950, false, `ComposableSingletons$TranslationUiKt$1`) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Field numbers and wrapped-object numbers do not line up. lambda_2 wraps `$12`, lambda_3
     * wraps `$23` and lambda_4 wraps `$34`, while lambda_10 to lambda_19 wrap `$2` to `$11`. To
     * find a field's body, look it up by the object name in its initializer, not by the field
     * number.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1906749884, false, `ComposableSingletons$TranslationUiKt$12`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(118880062, false, `ComposableSingletons$TranslationUiKt$23`) as Function3<RowScope, Composer, Int, Unit>

    /**
     * First receiver-less field: its block is invoked with only the Composer and the changed bits,
     * so it can be passed where content takes no scope receiver.
     */
    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1916931709, false, `ComposableSingletons$TranslationUiKt$34`) as Function2<Composer, Int, Unit>

    /**
     * lambda_5 through lambda_9 wrap `$36` to `$40` in order, so `$35` is reached only through
     * lambda_40 at the end of the object.
     */
    internal val lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-460700101, false, `ComposableSingletons$TranslationUiKt$36`) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(59082611, false, `ComposableSingletons$TranslationUiKt$37`) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1752885327, false, `ComposableSingletons$TranslationUiKt$38`) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1250907242, false, `ComposableSingletons$TranslationUiKt$39`) as Function2<Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> =
        composableLambdaInstance(40892441, false, `ComposableSingletons$TranslationUiKt$40`) as Function2<Composer, Int, Unit>

    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(543486170, false, `ComposableSingletons$TranslationUiKt$2`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(755629311, false, `ComposableSingletons$TranslationUiKt$3`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_12: Function2<Composer, Int, Unit> =
        composableLambdaInstance(677564302, false, `ComposableSingletons$TranslationUiKt$4`) as Function2<Composer, Int, Unit>

    internal val lambda_13: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-743663903, false, `ComposableSingletons$TranslationUiKt$5`) as Function2<Composer, Int, Unit>

    /**
     * lambda_14 to lambda_16 form a run of RowScope fields between receiver-less neighbours.
     * Moving an initializer to a field of the other type changes the invoke signature the cast
     * assumes.
     */
    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(640231283, false, `ComposableSingletons$TranslationUiKt$6`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2041663695, false, `ComposableSingletons$TranslationUiKt$7`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(816242630, false, `ComposableSingletons$TranslationUiKt$8`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_17: Function2<Composer, Int, Unit> =
        composableLambdaInstance(179272009, false, `ComposableSingletons$TranslationUiKt$9`) as Function2<Composer, Int, Unit>

    internal val lambda_18: Function2<Composer, Int, Unit> =
        composableLambdaInstance(10885766, false, `ComposableSingletons$TranslationUiKt$10`) as Function2<Composer, Int, Unit>

    internal val lambda_19: Function2<Composer, Int, Unit> =
        composableLambdaInstance(959375495, false, `ComposableSingletons$TranslationUiKt$11`) as Function2<Composer, Int, Unit>

    /**
     * The run from lambda_20 to lambda_29 continues from `$13` to `$22`. It leaves out `$12`,
     * which lambda_2 already holds.
     */
    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1774942141, false, `ComposableSingletons$TranslationUiKt$13`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_21: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1272389999, false, `ComposableSingletons$TranslationUiKt$14`) as Function2<Composer, Int, Unit>

    internal val lambda_22: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1900298098, false, `ComposableSingletons$TranslationUiKt$15`) as Function2<Composer, Int, Unit>

    internal val lambda_23: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-934735281, false, `ComposableSingletons$TranslationUiKt$16`) as Function2<Composer, Int, Unit>

    internal val lambda_24: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1291770005, false, `ComposableSingletons$TranslationUiKt$17`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_25: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1951485225, false, `ComposableSingletons$TranslationUiKt$18`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_26: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(737303299, false, `ComposableSingletons$TranslationUiKt$19`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_27: Function2<Composer, Int, Unit> =
        composableLambdaInstance(653659581, false, `ComposableSingletons$TranslationUiKt$20`) as Function2<Composer, Int, Unit>

    internal val lambda_28: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1270885880, false, `ComposableSingletons$TranslationUiKt$21`) as Function2<Composer, Int, Unit>

    internal val lambda_29: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1146812521, false, `ComposableSingletons$TranslationUiKt$22`) as Function2<Composer, Int, Unit>

    /**
     * lambda_30 to lambda_39 wrap `$24` to `$33`; `$23` and `$34` sit with lambda_3 and lambda_4.
     */
    internal val lambda_30: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1339353625, false, `ComposableSingletons$TranslationUiKt$24`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_31: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1586083759, false, `ComposableSingletons$TranslationUiKt$25`) as Function2<Composer, Int, Unit>

    internal val lambda_32: Function2<Composer, Int, Unit> =
        composableLambdaInstance(336472190, false, `ComposableSingletons$TranslationUiKt$26`) as Function2<Composer, Int, Unit>

    internal val lambda_33: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-700644387, false, `ComposableSingletons$TranslationUiKt$27`) as Function2<Composer, Int, Unit>

    internal val lambda_34: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2028339647, false, `ComposableSingletons$TranslationUiKt$28`) as Function2<Composer, Int, Unit>

    internal val lambda_35: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1789596097, false, `ComposableSingletons$TranslationUiKt$29`) as Function2<Composer, Int, Unit>

    internal val lambda_36: Function2<Composer, Int, Unit> =
        composableLambdaInstance(406358057, false, `ComposableSingletons$TranslationUiKt$30`) as Function2<Composer, Int, Unit>

    internal val lambda_37: Function2<Composer, Int, Unit> =
        composableLambdaInstance(639405627, false, `ComposableSingletons$TranslationUiKt$31`) as Function2<Composer, Int, Unit>

    internal val lambda_38: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1632062118, false, `ComposableSingletons$TranslationUiKt$32`) as Function2<Composer, Int, Unit>

    internal val lambda_39: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2140692110, false, `ComposableSingletons$TranslationUiKt$33`) as Function2<Composer, Int, Unit>

    /**
     * Last field, wrapping `$35`. With it, each object from `$1` to `$40` is referenced by exactly
     * one field of this object.
     */
    internal val lambda_40: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-748486248, false, `ComposableSingletons$TranslationUiKt$35`) as Function2<Composer, Int, Unit>
}
