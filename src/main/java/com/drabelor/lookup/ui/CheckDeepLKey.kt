/*
 * Checks a DeepL key by asking for its usage, then writes a message paired with an error flag into
 * Compose state that the caller observes. Checking is cleared whether the call succeeds, fails or
 * is cancelled.
 */
package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import java.text.NumberFormat
import java.util.concurrent.CancellationException

/**
 * Confirm `key` works and, if so, show the account's usage.
 */
suspend fun checkDeepLKey(
    app: NotebookApplication,
    key: String,
    context: Context,
    checking: MutableState<Boolean>,
    keyMessage: MutableState<Pair<String, Boolean>?>,
) {
    val message = try {
        val usage = app.deepL.usage(key)
        val count = NumberFormat.getIntegerInstance()
        val done = context.getString(
            R.string.settings_deepl_usage,
            count.format(usage.characterCount),
            count.format(usage.characterLimit),
        )
        // False marks the usage text as a normal message rather than an error.
        done to false
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error, and
        // keyMessage then keeps its old value.
        throw e
    } catch (e: Exception) {
        // Failures are shown as an error message.
        translationErrorMessage(context, e) to true
    } finally {
        checking.value = false
    }
    keyMessage.value = message
}
