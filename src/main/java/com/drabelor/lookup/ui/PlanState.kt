/*
 * Names four plan states; their declaration order fixes each ordinal.
 */
package com.drabelor.lookup.ui

internal enum class PlanState {
    ACTIVE,
    ENDING,
    PAUSED,
    PAYMENT_FAILED,
}
