package com.drabelor.lookup.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.sync.SyncService
import kotlin.jvm.internal.Ref

/**
 * Handle the result of the sign-in consent: finish the sign-in, then continue the
 * add-Google flow when it was waiting for this sign-in, and finally clear [addingGoogle].
 */
internal fun consentAction(
    sync: SyncService,
    result: ActivityResult,
    addingGoogle: MutableState<Boolean>,
    application: NotebookApplication,
    context: Context,
    askGoogleConsent: Ref.ObjectRef<(Intent) -> Unit>,
    notice: MutableState<String?>,
    message: MutableState<String?>,
): suspend () -> Unit = {
    sync.finishSignIn(result.resultCode == Activity.RESULT_OK, result.data)
    if (addingGoogle.value && sync.isSignedIn()) {
        // Resumes add-Google only when that flow was waiting and the consent left the user signed
        // in. A refused or cancelled consent skips it, and addingGoogle is still reset to false
        // afterwards.
        addGoogle(
            application = application,
            context = context,
            askGoogleConsent = askGoogleConsent,
            addingGoogle = addingGoogle,
            notice = notice,
            message = message,
        )
    }
    addingGoogle.value = false
}
