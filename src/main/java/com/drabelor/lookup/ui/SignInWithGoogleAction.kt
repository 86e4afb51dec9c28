/*
 * Runs Google sign-in on the application's account as a suspend callable.
 */
package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication

/** Signs in via Google. */
class SignInWithGoogleAction(private val app: NotebookApplication) {
    suspend operator fun invoke() {
        app.account.signInWithGoogle()
    }
}
