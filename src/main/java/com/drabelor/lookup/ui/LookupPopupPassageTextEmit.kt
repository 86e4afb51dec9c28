/*
 * Holds the saved fields of a suspended PassageTextCollector.emit call; the file-wide suppression
 * lets it extend the standard library's internal ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.drabelor.lookup.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation state of the passage collector's emit.
internal class LookupPopupPassageTextEmit(
    private val outer: PassageTextCollector,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    internal var result: Result<Any?> = Result.success(null)
    internal var label: Int = 0
    internal var l0: Any? = null
    internal var l1: Any? = null
    internal var i0: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // On resumption it stores the result, sets label's top bit, then re-enters emit with a
        // null value and itself.
        this.label = label or Integer.MIN_VALUE
        return outer.emit(null, this)
    }
}
