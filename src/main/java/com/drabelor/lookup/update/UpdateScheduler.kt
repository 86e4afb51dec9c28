/*
 * Enqueues a daily update check by UpdateWorker that runs only while a network is connected.
 */
package com.drabelor.lookup.update

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object UpdateScheduler {

  fun schedule(context: Context) {
    val request = PeriodicWorkRequestBuilder<UpdateWorker>(24, TimeUnit.HOURS)
      .setConstraints(
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
      )
      .build()
    // KEEP leaves an already enqueued "app-update" job untouched, so calling this on every start
    // does not reset its period.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
      "app-update",
      ExistingPeriodicWorkPolicy.KEEP,
      request,
    )
  }
}
