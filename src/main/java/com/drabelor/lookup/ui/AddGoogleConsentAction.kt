package com.drabelor.lookup.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.drabelor.lookup.NotebookApplication
import kotlin.jvm.internal.Ref

/**
 * Run the "add Google" flow through [addGoogle].
 */
internal fun addGoogleConsentAction(
    application: NotebookApplication,
    context: Context,
    askGoogleConsent: Ref.ObjectRef<(Intent) -> Unit>,
    addingGoogle: MutableState<Boolean>,
    notice: MutableState<String?>,
    message: MutableState<String?>,
): suspend () -> Unit = {
    addGoogle(application, context, askGoogleConsent, addingGoogle, notice, message)
}
