package com.drabelor.lookup.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.drabelor.lookup.app

/** The daily "app-update" work UpdateScheduler enqueues: checks for a new version and posts a notification for it. */
class UpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // With no account server there is no update manager, and nothing to check.
        val update = applicationContext.app.updates?.check(manual = false) ?: return Result.success()
        UpdateNotifications.showAvailable(applicationContext, update)
        return Result.success()
    }
}
