package com.drabelor.lookup.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Runs [SyncService.runSync] for the scheduler; a failed run is retried with WorkManager's backoff. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (service?.runSync() == SyncRunResult.FAILED) Result.retry() else Result.success()

    companion object {
        /** The process's sync service, set when it is built. */
        @Volatile
        internal var service: SyncService? = null
    }
}
