package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the Anthropic endpoint, model and key on the IO dispatcher, then clears the busy flag and
 * reports the outcome. On success the fields are loaded with the saved values and the typed key is
 * cleared.
 */
internal suspend fun runAnthropicSave(
    context: Context,
    app: NotebookApplication,
    typedKey: String,
    removeKey: Boolean,
    baseUrlState: MutableState<String>,
    modelState: MutableState<String>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<Pair<String, Boolean>?>,
    apiKeyState: MutableState<String>,
) {
    // The save runs on the IO dispatcher. A failure is returned rather than thrown, so the busy
    // flag below is cleared for a failed save too.
    val failure = withContext(Dispatchers.IO) {
        runCatching { app.settings.saveAnthropic(baseUrlState.value, modelState.value, typedKey, removeKey) }.exceptionOrNull()
    }
    busyState.value = false
    if (failure != null) {
        // A failure with no message still reports, with an empty detail.
        messageState.value = context.getString(R.string.settings_openai_save_failed, failure.message ?: "") to true
        return
    }
    // Load the fields with what is now stored.
    val saved = app.settings.anthropic.value.options
    baseUrlState.value = saved.baseUrl
    modelState.value = saved.model
    // The saved key is not loaded back into the field; the field is emptied instead.
    apiKeyState.value = ""
    messageState.value = context.getString(R.string.settings_openai_saved) to false
}
