package com.drabelor.lookup.ui

import com.drabelor.lookup.NotebookApplication

/**
 * Signs out of the app's account.
 */
internal suspend fun signOutAccount(app: NotebookApplication) {
    // Suspends until the sign-out call returns, so it must run in a coroutine.
    app.account.signOut()
}
