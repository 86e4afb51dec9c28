package com.drabelor.lookup.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.drabelor.lookup.app

/** Runs [SyncService.runSync] for the scheduler; a failed run is retried with WorkManager's backoff. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (applicationContext.app.sync.runSync() == SyncRunResult.FAILED) Result.retry() else Result.success()
}
