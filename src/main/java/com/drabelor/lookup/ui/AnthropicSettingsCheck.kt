package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import java.util.concurrent.CancellationException

/**
 * Checks the Anthropic endpoint, model and key, then clears the busy flag and shows the outcome.
 * Cancellation is passed on without a message.
 */
internal suspend fun checkAnthropicSettings(
    app: NotebookApplication,
    url: String,
    modelToUse: String,
    keyToCheck: String,
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<Pair<String, Boolean>?>,
) {
    val result = try {
        app.anthropic.check(url, modelToUse, keyToCheck)
        context.getString(R.string.settings_anthropic_checked, modelToUse) to false
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        translationErrorMessage(context, e) to true
    } finally {
        busy.value = false
    }
    // Set only after the check ends without cancellation.
    message.value = result
}
