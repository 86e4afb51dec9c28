package com.drabelor.lookup.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Queues sync runs as one unique WorkManager job, tagged with its [SyncReason] id, run by [SyncWorker]. */
class WorkManagerSyncScheduler(private val context: Context) {

    /** Queues a run after [delayMillis] on a network; [replace] drops a run already queued, else it stays. */
    fun schedule(reason: SyncReason, delayMillis: Long = 0, replace: Boolean = true) {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .addTag(reason.id)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request,
        )
    }

    fun cancel() {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }

    companion object {
        const val WORK_NAME = "sync"
    }
}
