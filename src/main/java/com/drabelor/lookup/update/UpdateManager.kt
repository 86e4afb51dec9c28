/*
 * Runs the app's self-update through one StateFlow: check asks the UpdateChecker and stores the
 * result, download starts fetch on the IO dispatcher, fetch streams the APK to a local file,
 * verify checks it, and install writes it into a PackageInstaller session whose result comes back
 * through onInstallResult. Shared preferences keep the last check time, the dismissed version code
 * and the found update as JSON, so start can restore an update after a restart. lastUpdate tracks
 * the update in play and is what fail and onInstallResult attach to Failed. A missing install
 * permission leaves the state in NeedsPermission until installPending is called.
 */
package com.drabelor.lookup.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import com.drabelor.lookup.R
import com.drabelor.lookup.hosted
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Finds, downloads, verifies and hands over updates (both the user-driven
 * check and the daily one). All state is a single StateFlow.
 *
 * The APK is downloaded into the app's own external files dir (or the cache
 * dir) and verified before anything touches the package installer:
 *  - SHA-256 against the value from the update check,
 *  - package name must be ours and the version code newer than ours,
 *  - the signing certificate must be ours, byte for byte.
 * Only then is a PackageInstaller session opened.
 */
class UpdateManager(context: Context, private val scope: CoroutineScope, private val checker: UpdateChecker) {

    /**
     * The application context is kept so this long-lived manager never holds on to an Activity.
     */
    private val context = context.applicationContext
    private val preferences = this.context.getSharedPreferences("updates", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()
    /**
     * Set by start, check and download, cleared only on a successful install; fail and
     * onInstallResult report it so a Failed state can be retried.
     */
    private var lastUpdate: AvailableUpdate? = null

    /** Restores a previously seen update and runs the daily check when due. */
    fun start() {
        lastUpdate = loadUpdate()?.also { update ->
            // 10 is the version code of this build
            val shown = update.takeIf {
                // The default of -1 never equals a real version code; with a saved code 12 and a
                // dismissed 12, nothing is shown, but lastUpdate is still restored.
                it.versionCode > 10L && preferences.getLong(KEY_DISMISSED, -1) != it.versionCode
            }
            shown?.let { _state.value = UpdateState.Available(it) }
        }
        scope.launch {
            val last = preferences.getLong(KEY_LAST_CHECK, 0)
            // On first run the stored time is 0, so the difference is huge and the check runs; a
            // check made 23 hours ago is skipped.
            if (System.currentTimeMillis() - last >= CHECK_INTERVAL_MILLIS) check(manual = false)
        }
    }

    /**
     * Asks the server for a new version. Manual checks report failures and
     * show a dismissed version again; the daily one does not.
     */
    suspend fun check(manual: Boolean): AvailableUpdate? = withContext(Dispatchers.IO) {
        // Busy states, including waiting for permission, make the call return null so a check
        // cannot overwrite a download or install in progress.
        when (_state.value) {
            is UpdateState.Checking, is UpdateState.Downloading, is UpdateState.Installing, is UpdateState.NeedsPermission -> return@withContext null
            else -> Unit
        }
        _state.value = UpdateState.Checking
        try {
            val found = checker.check()
            // The time is stored only after the checker returns, so a failed check is retried on
            // the next start.
            preferences.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
            if (found == null) {
                // Dropping the stored update keeps start from restoring a version the server no
                // longer offers.
                preferences.edit().remove(KEY_UPDATE).apply()
                _state.value = UpdateState.UpToDate
                return@withContext null
            }
            lastUpdate = found
            saveUpdate(found)
            // A manual check shows a dismissed version again; the daily check with a matching
            // dismissed code goes Idle and returns null, though the update stays saved.
            if (manual || preferences.getLong(KEY_DISMISSED, -1) != found.versionCode) {
                _state.value = UpdateState.Available(found)
            } else {
                _state.value = UpdateState.Idle
                return@withContext null
            }
            found
        } catch (error: Exception) {
            Log.w(TAG, "Could not check for an update", error)
            // Daily failures stay silent and only the manual path shows an error.
            _state.value = if (manual) {
                UpdateState.Failed(null, context.getString(R.string.update_failed))
            } else {
                UpdateState.Idle
            }
            null
        }
    }

    /** Downloads the update shown by the current state and starts installing it. */
    fun download() {
        // A Failed state that carries an update makes this a retry; Failed(null) from a failed
        // check returns here.
        val update = when (val state = _state.value) {
            is UpdateState.Available -> state.update
            is UpdateState.Failed -> state.update
            else -> null
        } ?: return
        _state.value = UpdateState.Downloading(update)
        lastUpdate = update
        saveUpdate(update)
        // The state is already Downloading before the coroutine runs, so the UI updates at once
        // and check refuses to run meanwhile.
        scope.launch(Dispatchers.IO) { fetch(update) }
    }

    /** Continues an installation that was waiting for the install permission. */
    fun installPending() {
        val waiting = _state.value as? UpdateState.NeedsPermission ?: return
        val update = waiting.update ?: return
        val file = updateFile(update)
        // If the earlier download is gone, this reports failure rather than downloading again.
        if (!file.isFile) {
            _state.value = UpdateState.Failed(update, context.getString(R.string.update_failed))
            return
        }
        // userInitiated true means a still-missing permission opens settings instead of posting a
        // notification.
        install(file, update, userInitiated = true)
    }

    /** Stops showing this version until the user checks manually. */
    fun dismiss() {
        val current = _state.value as? UpdateState.Available ?: return
        val update = current.update ?: return
        // The stored code is what start and the daily check compare against.
        preferences.edit().putLong(KEY_DISMISSED, update.versionCode).apply()
        _state.value = UpdateState.Idle
    }

    fun openInstallSettings() {
        // NEW_TASK is needed because an Activity is started from the application context.
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun onInstallResult(intent: Intent) {
        // A missing status reads as -1 and falls into the failure branch.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
            // The installer asks the user to confirm through this intent.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The installer's confirmation screen is started from the application context, so
                // it also needs NEW_TASK; the state stays Installing meanwhile.
                val ask = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (ask != null) context.startActivity(ask)
            }
            PackageInstaller.STATUS_SUCCESS -> {
                // The downloaded file is found again from lastUpdate's version code.
                lastUpdate?.let { updateFile(it).delete() }
                lastUpdate = null
                preferences.edit().remove(KEY_UPDATE).apply()
                _state.value = UpdateState.UpToDate
            }
            else -> {
                Log.w(TAG, "The update installer failed: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                _state.value = UpdateState.Failed(lastUpdate, context.getString(R.string.update_failed))
            }
        }
    }

    private fun fetch(update: AvailableUpdate) {
        val file = updateFile(update)
        // Each download starts from an empty file, never on top of an older one.
        file.delete()
        try {
            val connection = URL(hosted(update.url)).openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = READ_TIMEOUT_MILLIS
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "Fusen/1.0.0")
            val status = connection.responseCode
            // Any non-2xx status goes through fail, which sets Failed with lastUpdate.
            if (status !in 200..299) {
                fail("HTTP $status").also { connection.disconnect() }
                return
            }
            // The body is streamed straight to disk, not held in memory.
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            connection.disconnect()

            // On false, verify has already set the Failed state.
            if (!verify(file, update)) return
            // userInitiated false means a missing permission posts a notification instead of
            // opening settings.
            install(file, update, userInitiated = false)
        } catch (error: Exception) {
            Log.w(TAG, "Could not download the update", error)
            fail("download failed")
        }
    }

    /** SHA-256 and the package identity must both match before installing. */
    private fun verify(file: File, update: AvailableUpdate): Boolean {
        if (!file.isFile || file.length() == 0L) return fail("missing download")
        // The hex comparison ignores case because sha256 produces lowercase digits.
        if (!sha256(file).equals(update.sha256, ignoreCase = true)) return fail("sha256 mismatch")

        // The flags ask for signing data so firstSigner can read the APK's certificates.
        val packageInfo = context.packageManager.getPackageArchiveInfo(file.absolutePath, getArchiveFlags())
            ?: return fail("unreadable APK")
        if (packageInfo.packageName != context.packageName) return fail("another package")
        val newCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        // An APK whose version code is 10 or lower is refused, so the same build is never
        // reinstalled.
        if (newCode <= 10L) return fail("not newer")

        val newSigner = signer(packageInfo)
        val ownSigner = ownSigner()
        // Only the first signer of each side is compared, and a missing one on either side counts
        // as a mismatch.
        if (newSigner == null || ownSigner == null || !newSigner.contentEquals(ownSigner)) {
            return fail("another signer")
        }
        return true
    }

    private fun install(file: File, update: AvailableUpdate, userInitiated: Boolean) {
        if (!context.packageManager.canRequestPackageInstalls()) {
            _state.value = UpdateState.NeedsPermission(update)
            if (userInitiated) openInstallSettings() else UpdateNotifications.showPermission(context)
            return
        }

        val installer = context.packageManager.packageInstaller
        // -1 marks that no session exists yet, so the catch abandons only a session that was
        // created.
        var sessionId = -1
        try {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
            }
            sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    // fsync makes the bytes durable before the session is committed.
                    session.fsync(out)
                }
                val callback = Intent(context, UpdateInstallReceiver::class.java)
                    .setAction("com.drabelor.lookup.action.UPDATE_INSTALL_STATUS")
                    .putExtra("session", sessionId)
                var flags = PendingIntent.FLAG_UPDATE_CURRENT
                // On S and later the installer fills status extras into the PendingIntent, which
                // requires it to be mutable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = flags or PendingIntent.FLAG_MUTABLE
                // Using the session id as request code keeps each session's PendingIntent
                // distinct.
                val callbackIntent = PendingIntent.getBroadcast(context, sessionId, callback, flags)
                session.commit(callbackIntent.intentSender)
                // The outcome arrives later through onInstallResult.
                _state.value = UpdateState.Installing(update)
            }
        } catch (error: Exception) {
            Log.w(TAG, "Could not hand the update to the installer", error)
            // runCatching keeps a failing cleanup from hiding the original error.
            if (sessionId >= 0) runCatching { installer.abandonSession(sessionId) }
            _state.value = UpdateState.Failed(update, context.getString(R.string.update_failed))
        }
    }

    /**
     * Returning false lets verify write return fail(reason) in one step.
     */
    private fun fail(reason: String): Boolean {
        Log.w(TAG, "Refused the update: $reason")
        _state.value = UpdateState.Failed(lastUpdate, context.getString(R.string.update_failed))
        return false
    }

    private fun updateFile(update: AvailableUpdate): File {
        // getExternalFilesDir returns null when external storage is unavailable, hence the cache
        // dir; version 12 gives a name ending in -12.apk.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
        return File(dir, "fusen-${update.versionCode}.apk")
    }

    private fun saveUpdate(update: AvailableUpdate) {
        // These keys must match those read in loadUpdate.
        val json = JSONObject()
            .put("latest", update.versionName)
            .put("code", update.versionCode)
            .put("url", update.url)
            .put("sha256", update.sha256)
            .put("mandatory", update.mandatory)
        update.notes?.let { json.put("notes", it) }
        preferences.edit().putString(KEY_UPDATE, json.toString()).apply()
    }

    private fun loadUpdate(): AvailableUpdate? {
        val raw = preferences.getString(KEY_UPDATE, null) ?: return null
        // Corrupt JSON or a missing required key yields null instead of throwing.
        return runCatching {
            val json = JSONObject(raw)
            AvailableUpdate(
                versionName = json.getString("latest"),
                versionCode = json.getLong("code"),
                url = json.getString("url"),
                sha256 = json.getString("sha256"),
                notes = json.optString("notes").takeIf { it.isNotBlank() },
                mandatory = json.optBoolean("mandatory"),
            )
        }.getOrNull()
    }

    private fun getArchiveFlags(): Int = @Suppress("DEPRECATION") if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        PackageManager.GET_SIGNATURES
    }

    /**
     * Any lookup error becomes null, which verify treats as a signer mismatch.
     */
    private fun ownSigner(): ByteArray? = runCatching {
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        firstSigner(context.packageManager.getPackageInfo(context.packageName, flags))
    }.getOrNull()

    private fun signer(packageInfo: PackageInfo) = firstSigner(packageInfo)

    private fun firstSigner(packageInfo: PackageInfo): ByteArray? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures?.firstOrNull()?.toByteArray()
        }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val TAG = "Notebook"

        const val KEY_LAST_CHECK = "lastCheck"
        const val KEY_DISMISSED = "dismissed"
        const val KEY_UPDATE = "update"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        const val CHECK_INTERVAL_MILLIS = 24L * 60 * 60 * 1000
        const val CONNECT_TIMEOUT_MILLIS = 15_000
        const val READ_TIMEOUT_MILLIS = 60_000
    }
}
