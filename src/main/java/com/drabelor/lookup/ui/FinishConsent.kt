/*
 * Completes sign-in with the outcome of the consent activity.
 */
package com.drabelor.lookup.ui

import android.app.Activity
import androidx.activity.result.ActivityResult
import com.drabelor.lookup.NotebookApplication

private suspend fun finishConsent(app: NotebookApplication, result: ActivityResult) {
    // Any result code other than RESULT_OK, such as a cancel, is passed as failure.
    app.sync.finishSignIn(result.resultCode == Activity.RESULT_OK, result.data)
}
