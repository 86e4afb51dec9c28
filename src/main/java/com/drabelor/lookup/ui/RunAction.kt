package com.drabelor.lookup.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Run one user-triggered operation: mark busy, clear stale feedback, execute,
 * and translate a failure into an error message.
 */
internal fun runAction(
    action: suspend () -> Unit,
    failure: (String) -> String,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    notice: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = {
    busy.value = true
    message.value = null
    notice.value = null
    try {
        action()
    } catch (e: CancellationException) {
        throw e // coroutine cancellation propagates without an error message
    } catch (e: Exception) {
        // Falls back to toString() when the exception has no message, so the failure callback
        // always gets non-null text.
        message.value = failure(e.message ?: e.toString())
    } finally {
        // Runs after success, failure and cancellation, so busy never stays true.
        busy.value = false
    }
}
