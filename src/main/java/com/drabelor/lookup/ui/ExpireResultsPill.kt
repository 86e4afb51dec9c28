package com.drabelor.lookup.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Waits three seconds, then marks the pill as expired. */
suspend fun expireResultsPill(expired: MutableState<Boolean>) {
    // If cancelled during the delay, expired is never set.
    delay(3000L)
    expired.value = true
}
