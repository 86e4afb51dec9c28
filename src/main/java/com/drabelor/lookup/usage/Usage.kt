package com.drabelor.lookup.usage

import android.content.Context
import android.content.res.Resources
import android.util.AtomicFile
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.ThemeMode
import com.drabelor.lookup.account.AccountStatus
import com.drabelor.lookup.translation.UrlConnectionTransport
import java.io.File
import java.io.FileNotFoundException
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Process-wide usage counters: the in-memory [counters], their debounced
 * persistence, the crash hook, and the background [reporter].
 *
 * [lookup] never suspends — the UI path only bumps memory and schedules a
 * save; the ping is gathered and sent by the reporter on a background thread.
 * Turning the setting off wipes the local file.
 */
class Usage(
    internal val app: NotebookApplication,
    private val scope: CoroutineScope,
    baseUrl: String,
    client: String,
    configured: Boolean,
) {
    private val preferences = app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * A lambda rather than a value, so every call re-reads the setting; when not configured it is
     * always false whatever the switch says.
     */
    private val enabled = { configured && app.settings.usageStatsEnabled.value }

    val counters = UsageCounters(
        file = CountersFile(File(File(app.filesDir, DIRECTORY), FILE)),
        enabled = enabled,
        today = { LocalDate.now() },
        onChange = { scheduleSave() },
    )

    internal val reporter = UsageReporter(
        counters = counters,
        store = PreferencesInstallStore(),
        configured = configured,
        enabled = enabled,
        installedAt = ::installedAt,
        snapshot = ::snapshot,
        send = UsagePing(baseUrl, client, UrlConnectionTransport(PING_TIMEOUT_MS))::send,
    )

    /** Wires the crash hook and the foreground/background stream. */
    fun start() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured before ours replaces it, and is called after counting
        // so the process still crashes as before; runCatching keeps a failure while counting from
        // hiding the original error. A null previous handler is skipped.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { counters.crash() }
            previous?.uncaughtException(thread, error)
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // The check happens here, so a foreground event while disabled launches nothing.
                if (enabled()) scope.launch(Dispatchers.IO) {
                    runCatching { reporter.onForeground() }
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                // Lifecycle events arrive on the main thread; persist off it.
                scope.launch(Dispatchers.IO) { runCatching { counters.save() } }
            }
        })
    }

    /** The Settings switch. Turning it off wipes everything gathered locally. */
    fun setEnabled(on: Boolean) {
        app.settings.setUsageStatsEnabled(on)
        // Only turning off touches the file; turning on gathers from the next lookup onward.
        if (!on) scope.launch(Dispatchers.IO) { runCatching { counters.clear() } }
    }

    /** Called from every lookup entry point; never suspends or blocks. */
    fun lookup(source: String, callingPackage: String? = null) {
        // Only reader lookups from another app carry a reader id.
        val reader = if (source == "reader") {
            // An empty package or this app's own package gives no reader id.
            callingPackage?.takeIf { it.isNotEmpty() && it != app.packageName }?.let { readerId(it) }
        } else {
            null
        }
        counters.lookup(
            source = source,
            reader = reader,
        )
    }

    /** Debounced save shortly after a change; cheap when nothing is pending. */
    private fun scheduleSave() {
        synchronized(this) {
            // A save is already pending, so this change rides on it: the save reads the counters
            // when it runs, after the delay, not when it was scheduled.
            if (saveJob?.isActive == true) return
            saveJob = scope.launch(Dispatchers.IO) {
                delay(SAVE_DELAY_MS)
                runCatching { counters.save() }
            }
        }
    }

    /**
     * Read and written only inside synchronized(this) in scheduleSave.
     */
    private var saveJob: Job? = null

    private fun installedAt(): Instant {
        val info = runCatching {
            app.packageManager.getPackageInfo(app.packageName, 0)
        }.getOrNull()
        // Falls back to the current time when the package info cannot be read.
        return Instant.ofEpochMilli(info?.firstInstallTime ?: System.currentTimeMillis())
    }

    private suspend fun snapshot(): UsageSnapshot = withContext(Dispatchers.IO) {
        // Settle the state the snapshot reads: load secrets, and wait (bounded)
        // for the dictionary status to finish loading.
        app.settings.loadSecrets()
        // On timeout this yields null and the snapshot goes ahead with whatever status is current.
        withTimeoutOrNull(DICTIONARY_WAIT_MS) {
            app.dictionary.status.first { !it.loading }
        }
        val account = app.account.status()
        val entryCounts = app.notebook.entryCounts()
        // Counts every collection, inbox included; e.g. inbox 5 plus others 3 and 2 gives 10
        // words, 5 of them outside the inbox.
        val savedWords = entryCounts.values.sum()
        UsageSnapshot(
            signedIn = account.available && account.state != AccountStatus.State.SIGNED_OUT,
            syncOn = app.sync.isSignedIn(),
            locale = Resources.getSystem().configuration.locales[0].country.orEmpty(),
            appLanguage = app.getString(R.string.usage_app_language),
            translationLanguage = app.settings.translationLanguage.value.code,
            translationEngine = if (app.translator.isReady) app.translationEngineId() else "none",
            offlineDictionaries = app.dictionary.status.value.info != null,
            glossLanguage = app.settings.glossLanguage.value,
            searchScope = app.settings.wordsSearchScope.value.key,
            sortOrder = app.settings.wordsSort.value.key,
            themeMode = when (app.settings.themeMode.value) {
                ThemeMode.Auto -> "system"
                ThemeMode.Light -> "light"
                ThemeMode.Dark -> "dark"
            },
            wordCount = savedWords,
            collectionCount = app.notebook.listCollections().count { it.id != "inbox" },
            wordsOutsideInbox = savedWords - (entryCounts["inbox"] ?: 0),
        )
    }

    /** The debounced save's file: atomic, and deletes instead of faking empty. */
    private class CountersFile(file: File) : UsageCountersFile {
        private val atomic = AtomicFile(file)

        /**
         * Only a missing file reads as null; other read errors propagate.
         */
        override fun read(): String? = try {
            String(atomic.readFully(), Charsets.UTF_8)
        } catch (missing: FileNotFoundException) {
            null
        }

        override fun write(json: String?) {
            // A null payload removes the file, so a cleared state leaves nothing on disk.
            if (json == null) {
                atomic.delete()
                return
            }
            val parent = atomic.baseFile.parentFile
            // The usage directory may not exist before the first write.
            if (parent != null) parent.mkdirs()
            val stream = atomic.startWrite()
            try {
                stream.write(json.toByteArray(Charsets.UTF_8))
                atomic.finishWrite(stream)
            } catch (failure: Exception) {
                // failWrite discards the partial write and keeps the previous file; rethrowing
                // lets the caller's runCatching see the failure.
                atomic.failWrite(stream)
                throw failure
            }
        }
    }

    /** Private prefs for the bookkeeping. The enabled flag itself lives in settings. */
    private inner class PreferencesInstallStore : UsageInstallStore {
        override var firstPingDone: Boolean
            get() = preferences.getBoolean(FIRST_PING_DONE, false)
            set(value) {
                // apply() commits asynchronously, so the getter sees the new value at once while
                // the disk write lags.
                preferences.edit().putBoolean(FIRST_PING_DONE, value).apply()
            }

        override var lastPingUtcDay: String?
            get() = preferences.getString(LAST_PING_DAY, null)
            set(value) {
                preferences.edit().putString(LAST_PING_DAY, value).apply()
            }

        override var lastPingUtcMonth: String?
            get() = preferences.getString(LAST_PING_MONTH, null)
            set(value) {
                preferences.edit().putString(LAST_PING_MONTH, value).apply()
            }

        /**
         * 0 means no failure has been recorded.
         */
        override var lastFailureAt: Long
            get() = preferences.getLong(LAST_FAILURE_AT, 0L)
            set(value) {
                preferences.edit().putLong(LAST_FAILURE_AT, value).apply()
            }
    }

    private companion object {
        private const val DIRECTORY = "usage"
        private const val FILE = "counters.json"
        private const val PREFERENCES = "usage"
        private const val FIRST_PING_DONE = "first_ping_done"
        private const val LAST_PING_DAY = "last_ping_utc_day"
        private const val LAST_PING_MONTH = "last_ping_utc_month"
        private const val LAST_FAILURE_AT = "last_failure_at"
        private const val SAVE_DELAY_MS = 2_000L
        private const val PING_TIMEOUT_MS = 15_000
        // Upper bound on waiting for the dictionary status before a snapshot.
        private const val DICTIONARY_WAIT_MS = 10_000L
    }
}
