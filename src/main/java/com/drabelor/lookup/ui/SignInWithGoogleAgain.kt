package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication

/** Signs in via Google while sync is already signed in. */
private class SignInWithGoogleAgain(private val app: NotebookApplication) {
    /**
     * Makes the same call as SignInWithGoogleAction; only its button differs.
     */
    suspend operator fun invoke() {
        app.account.signInWithGoogle()
    }
}
