/*
 * Runs the dictionary install as a foreground service that mirrors its progress in a notification.
 * start() resets the shared outcome, clears an old result notification and starts the service.
 * onStartCommand then enters the foreground and launches one collector over the dictionary status
 * and outcome. finished() sets outcome, which makes the collector drop the progress notification
 * and stop the service, and it posts the result under a separate id so the result stays. Because
 * outcome lives in the companion, it links calls made from anywhere in the process to whichever
 * service instance is running.
 */
package com.drabelor.lookup.ui

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.drabelor.lookup.R
import com.drabelor.lookup.app
import com.drabelor.lookup.dictionary.InstallProgress
import com.drabelor.lookup.dictionary.InstallResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.launch

/**
 * Keeps the dictionary install going in the foreground while it downloads and builds: its notification shows the
 * install's progress with a Cancel action, and [finished] replaces it with the result.
 */
class DictionaryInstallService : Service() {
    /**
     * Collection runs on the main thread, and onDestroy cancels this scope, which ends the
     * collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The collector job is set once per service instance and never cleared. This stops a repeated
     * start command from launching a second collector.
     */
    private var watching: Job? = null

    /**
     * Binding is not supported, and the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The Cancel action arrives through a service PendingIntent and returns before the
        // startForeground call below.
        if (intent?.action == ACTION_CANCEL) {
            app.dictionary.cancel()
            // A Cancel left from an earlier process finds nothing to watch.
            if (watching == null) stopSelf()
            // START_NOT_STICKY: the system does not restart the service after killing it.
            return START_NOT_STICKY
        }
        // Foreground first, as a started foreground service must be, even when the install has already ended.
        ServiceCompat.startForeground(
            this, PROGRESS_ID, progress(this, null), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        if (watching == null) watching = scope.launch {
            // Whole percents, so the notification changes at most a hundred times.
            combine(app.dictionary.status, outcome) { status, result -> status.install to result }
                .distinctUntilChangedBy { (install, result) -> Triple(install?.phase, install?.percent, result) }
                .collect { (install, result) ->
                    if (result != null) {
                        // Once any result is set, the progress notification is removed with the
                        // foreground state, and the service stops.
                        ServiceCompat.stopForeground(this@DictionaryInstallService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    } else if (install != null) {
                        // While there is no result and no install yet, the first indeterminate
                        // notification stays as it is.
                        notify(this@DictionaryInstallService, PROGRESS_ID, progress(this@DictionaryInstallService, install))
                    }
                }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "dictionary"
        /**
         * The progress and result notifications need different ids, because removing the
         * foreground notification must leave the result showing. PROGRESS_ID is also the request
         * code of the content intent.
         */
        private const val PROGRESS_ID = 4
        private const val RESULT_ID = 5
        private const val ACTION_CANCEL = "com.drabelor.lookup.action.CANCEL_DICTIONARY_INSTALL"

        /** The running install's result; null while it runs. */
        private val outcome = MutableStateFlow<InstallResult?>(null)

        /** Called as an install starts. */
        fun start(context: Context) {
            // Reset before the service starts. Otherwise the collector's first value would carry
            // the previous install's result and stop the service at once.
            outcome.value = null
            // Removes the last install's result notification so it does not sit beside the new
            // progress.
            NotificationManagerCompat.from(context).cancel(RESULT_ID)
            ContextCompat.startForegroundService(context, Intent(context, DictionaryInstallService::class.java))
        }

        /** Called with the install's result: the service stops and the result is shown. */
        fun finished(context: Context, result: InstallResult) {
            // A running collector sees this value and stops the service, so the result
            // notification below is what remains.
            outcome.value = result
            val text = when (result) {
                InstallResult.Installed -> context.getString(R.string.dictionary_installed)
                InstallResult.Cancelled -> context.getString(R.string.dictionary_install_cancelled)
                is InstallResult.Failed -> result.message
            }
            // A failure is titled as a failure, while installed and cancelled share the dictionary
            // title.
            val title = if (result is InstallResult.Failed) R.string.dictionary_install_failed else R.string.settings_dictionary_title
            notify(
                context, RESULT_ID,
                builder(context).setContentTitle(context.getString(title)).setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(openDictionarySettings(context)).setAutoCancel(true).build(),
            )
        }

        /**
         * With a percent, the text is the phase label plus the percent, for example "label 42%",
         * and the bar is determinate at 42 of 100. With no percent, the bar is indeterminate. With
         * no install, there is no text. setOnlyAlertOnce keeps updates from alerting again.
         */
        private fun progress(context: Context, install: InstallProgress?) = builder(context)
            .setContentTitle(context.getString(R.string.dictionary_install_title))
            .setContentText(install?.let { context.getString(it.phase.label) + (it.percent?.let { p -> " $p%" } ?: "") })
            .setProgress(100, install?.percent ?: 0, install?.percent == null)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openDictionarySettings(context))
            .addAction(
                0, context.getString(R.string.cancel),
                PendingIntent.getService(
                    context, 0, Intent(context, DictionaryInstallService::class.java).setAction(ACTION_CANCEL),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()

        /**
         * The channel is created on every build, so it exists before any notification posts.
         * IMPORTANCE_LOW keeps these notifications from making sound.
         */
        private fun builder(context: Context): NotificationCompat.Builder {
            NotificationManagerCompat.from(context).createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName(context.getString(R.string.settings_dictionary_title)).build(),
            )
            return NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.ic_tile_lookup)
        }

        /** Opens Settings at the Dictionary section, where the install shows too. */
        private fun openDictionarySettings(context: Context): PendingIntent = PendingIntent.getActivity(
            context, PROGRESS_ID,
            LookupActivity.notebookIntent(context, MainTab.Settings, SettingsSection.Dictionary, null),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        /** Best effort, as without the notification permission nothing shows. */
        private fun notify(context: Context, id: Int, notification: android.app.Notification) {
            runCatching { NotificationManagerCompat.from(context).notify(id, notification) }
        }
    }
}
