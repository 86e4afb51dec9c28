package com.drabelor.lookup.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.account.AccountApiException
import com.drabelor.lookup.account.accountErrorInfo
import com.drabelor.lookup.sync.SyncService

private class DeleteAccountAction(
    private val app: NotebookApplication,
    private val context: Context,
    private val withGoogle: Boolean,
    private val sync: SyncService,
    private val message: MutableState<String?>,
    private val notice: MutableState<String?>,
) {
    /**
     * Deletes the account, then updates sync and the notice only if the delete succeeded.
     */
    suspend operator fun invoke() {
        try {
            app.account.deleteAccount()
        } catch (exception: AccountApiException) {
            message.value = accountErrorText(context, accountErrorInfo(exception))
            // Returning here means a failed delete never signs sync out and never shows the
            // deleted notice.
            return
        }
        // Sync is signed out only for Google; the email case just gets its own notice.
        if (withGoogle) sync.signOut()
        notice.value = context.getString(
            if (withGoogle) R.string.account_deleted else R.string.account_deleted_email,
        )
    }
}
