package com.drabelor.lookup.sync

import android.app.PendingIntent
import android.content.Intent
import android.util.Log

import com.drabelor.lookup.notebook.ScreenshotStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Runs sync against Google Drive: a [SyncTriggers] decides *when* it runs, and this
 *  service drives *what* happens on each run. It owns signing in, signing out, token
 *  handling and running the merge, and exposes the state the UI renders. It holds no
 *  trigger of its own: sync-now only asks the trigger to run. */
class SyncService(
    private val state: SyncStateStore,
    notebook: SyncNotebook,
    private val screenshots: ScreenshotStore,
    private val auth: SyncAuthorizer,
    driveFor: ((Boolean) -> String) -> SyncDrive,
    private val triggers: SyncTriggers,
    private val scope: CoroutineScope,
    private val afterMerge: () -> Unit = {},
    private val onSignIn: () -> Unit = {},
    private val onSignOut: () -> Unit = {},
    private val onRunFinished: (SyncRunResult) -> Unit = {},
) {
    // Drive calls pull tokens through accessToken, so they share the cached token and its refresh.
    private val drive = driveFor(::accessToken)
    private val engine = SyncEngine(notebook, state, "android")
    private val mutex = Mutex()
    private val tokenLock = Any()

    @Volatile private var syncing = false
    @Volatile private var signingIn = false
    @Volatile private var token: String? = null
    @Volatile private var paused = false

    /** In-flight screenshot downloads, one per name. */
    private val downloads = mutableMapOf<String, Deferred<Boolean>>()

    private val _status = MutableStateFlow(status())
    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    /** Devices merged by a run, emitted when a run merged any. */
    private val _merged = MutableSharedFlow<List<MergedDevice>>(extraBufferCapacity = 8)
    val merged: SharedFlow<List<MergedDevice>> = _merged.asSharedFlow()

    fun isSignedIn(): Boolean = state.get().signedIn
    fun accountEmail(): String? = state.get().takeIf { it.signedIn }?.account?.email
    private fun status() = state.get().let { s ->
        SyncStatus(
            signedIn = s.signedIn,
            signingIn = signingIn,
            syncing = syncing,
            needsSignIn = s.needsSignIn,
            account = s.takeIf { it.signedIn }?.account?.email,
            deviceName = s.deviceName,
            lastSyncAt = s.lastSyncAt,
            lastError = s.lastError,
            devices = s.devices.map { d ->
                SyncDeviceStatus(
                    fileId = d.fileId,
                    name = d.name,
                    platform = d.platform,
                    modifiedTime = d.modifiedTime,
                    error = s.deviceErrors[d.fileId],
                )
            },
            deletions = s.deletions.filter { it.choice == null }.map { p ->
                SyncDeletionStatus(
                    fileId = p.fileId,
                    deviceName = p.deviceName,
                    deleted = p.deleted,
                    live = p.live,
                )
            },
            screenshots = s.syncScreenshots,
        )
    }
    /** Call after any change the sync state feeds into. */
    private fun emitStatus() { _status.value = status() }

    suspend fun beginSignIn(): PendingIntent? = withContext(Dispatchers.IO) {
        signingIn = true
        emitStatus()
        try {
            when (val a = auth.authorize(email = null)) {
                is GoogleAuth.Authorization.Granted -> {
                    completeSignIn(a.accessToken)
                    null
                }
                is GoogleAuth.Authorization.NeedsUser -> a.pendingIntent // sign-in continues in finishSignIn
            }
        } finally {
            // Reset in finally, so a failed authorization never leaves the UI stuck in signing in.
            signingIn = false
            emitStatus()
        }
    }

    suspend fun finishSignIn(granted: Boolean, data: Intent?) = withContext(Dispatchers.IO) {
        // A declined consent leaves the state untouched.
        if (!granted) return@withContext // consent was not granted
        signingIn = true
        emitStatus()
        try {
            completeSignIn(auth.tokenFromConsent(data))
        } finally {
            signingIn = false
            emitStatus()
        }
    }

    private fun completeSignIn(accessToken: String) {
        // Written under tokenLock so it cannot interleave with a refresh in accessToken.
        synchronized(tokenLock) { token = accessToken }
        // A failed account lookup still completes sign-in, with no account details.
        val account = runCatching { drive.account() }.getOrNull() ?: SyncAccount(null, null)
        state.update { stateForAccount(it, account) }
        emitStatus()
        triggers.syncNow() // first sync right away
        runCatching { onSignIn() }
    }

    fun signOut() {
        synchronized(tokenLock) {
            // The old token is cleared with the authorizer before it is forgotten.
            token?.let(auth::clearToken)
            token = null
        }
        state.update { it.copy(signedIn = false, needsSignIn = false, pendingSignIn = null) }
        triggers.stop()
        emitStatus()
        runCatching { onSignOut() }
    }

    fun syncNow() = triggers.syncNow()

    fun setScreenshots(enabled: Boolean) {
        state.update { it.copy(syncScreenshots = enabled) }
        emitStatus()
        // Asks for a sync only when signed in. Turning the option off never triggers a sync.
        if (enabled && state.get().signedIn) triggers.syncNow() // backfill soon
    }

    /** Downloads one screenshot from Drive into the local store, one download per name
     *  at a time. False when screenshot sync is off, there is none to fetch, or it failed. */
    suspend fun downloadScreenshot(name: String): Boolean {
        if (!state.get().signedIn || !state.get().syncScreenshots) return false
        // Callers asking for the same name share one Deferred. The removal in finally takes this
        // same lock, so it always runs after the entry is stored, and a later call starts a fresh
        // download.
        val ticket = synchronized(downloads) {
            downloads[name] ?: scope.async(Dispatchers.IO) {
                try {
                    engine.downloadScreenshot(drive, name)
                        ?.let { screenshots.write(name, it); true } ?: false
                } catch (error: Exception) {
                    Log.w("SyncService", "screenshot download", error)
                    false
                } finally {
                    synchronized(downloads) { downloads.remove(name) }
                }
            }.also { downloads[name] = it }
        }
        return ticket.await()
    }

    suspend fun removeDevice(fileId: String) = withContext(Dispatchers.IO) {
        requireSignIn()
        // If the Drive removal throws, the local state keeps the device.
        drive.remove(fileId)
        state.update {
            it.copy(
                devices = it.devices.filterNot { d -> d.fileId == fileId },
                deviceErrors = it.deviceErrors - fileId,
                seen = it.seen - fileId,
                deletions = it.deletions.filterNot { d -> d.fileId == fileId },
            )
        }
        emitStatus()
    }

    suspend fun deleteAll() = withContext(Dispatchers.IO) {
        requireSignIn()
        // Set before taking the mutex, so runs queued behind this one find paused and skip instead
        // of re-uploading.
        paused = true // runs are skipped while the Drive files are removed
        try {
            mutex.withLock {
                for (file in drive.list()) drive.remove(file.id)
                state.update {
                    it.copy(
                        devices = emptyList(),
                        seen = emptyMap(),
                        deviceErrors = emptyMap(),
                        deletions = emptyList(),
                        lastError = null,
                        signInPrompt = null,
                        pendingSignIn = null,
                    )
                }
            }
            // Clears the token and stops the triggers once the Drive files and local bookkeeping
            // are gone.
            signOut()
        } finally {
            // Cleared in finally, so a failed delete does not leave sync paused.
            paused = false
            emitStatus()
        }
    }

    suspend fun storage(): SyncStorage = withContext(Dispatchers.IO) {
        requireSignIn()
        // Files without a size count as 0 bytes.
        SyncStorage(drive.list().sumOf { it.size ?: 0L }, drive.quota())
    }

    /** Records the choice for one pending deletion, then asks for a sync to act on it. */
    fun resolveDeletion(fileId: String, choice: DeletionChoice) {
        state.update { s ->
            s.copy(deletions = s.deletions.map {
                if (it.fileId == fileId) it.copy(choice = choice) else it
            })
        }
        emitStatus()
        triggers.syncNow()
    }

    /** Run one merge now, one run at a time. A run that is paused or signed out is
     *  skipped, not failed. */
    suspend fun runSync(): SyncRunResult =
        scope.async(Dispatchers.IO) { mutex.withLock { runOnce() } }.await()

    private fun runOnce(): SyncRunResult {
        // Skipped runs return before runStarted, so the triggers never see them.
        if (paused || !state.get().signedIn) return SyncRunResult.SKIPPED
        // This is the trigger's run token, which shadows the access-token field; it goes back to
        // triggers.runFinished.
        val token = triggers.runStarted()
        syncing = true
        emitStatus()
        val result = try {
            val outcome = engine.sync(drive)
            if (outcome.merged.isNotEmpty()) {
                // A failing afterMerge callback must not fail the run.
                runCatching { afterMerge() }
                // With no collector the list is dropped. Slow collectors can hold up to 8 pending
                // lists, after which tryEmit returns false and this list is lost.
                _merged.tryEmit(outcome.merged)
            }
            // A SIGNED_OUT store error counts as skipped, not failed.
            if (outcome.ok) SyncRunResult.OK
            else if ((outcome.error as? SyncStoreError)?.kind == SyncErrorKind.SIGNED_OUT) SyncRunResult.SKIPPED else SyncRunResult.FAILED
        } finally {
            syncing = false
            emitStatus()
        }
        // Only reached when engine.sync returns normally.
        triggers.runFinished(token, result)
        // Skipped runs are not reported.
        if (result != SyncRunResult.SKIPPED) runCatching { onRunFinished(result) }
        return result
    }

    private fun requireSignIn() {
        check(state.get().signedIn) { "Sign in to Google Drive first." }
    }

    /** Access token for Drive calls. Reused while it is held; refresh = true drops it
     *  and gets a fresh one. */
    private fun accessToken(refresh: Boolean): String = synchronized(tokenLock) {
        // A held token is reused unless a refresh is asked for; otherwise it is cleared with the
        // authorizer before a new one is requested, so a rejected token is never handed out again.
        if (token != null && !refresh) return@synchronized token!!
        token?.let(auth::clearToken)
        token = null
        val s = state.get()
        if (!s.signedIn) throw SyncStoreError(SyncErrorKind.SIGNED_OUT, "Not signed in to Google Drive.")
        when (val a = auth.authorize(s.account?.email)) {
            is GoogleAuth.Authorization.Granted -> {
                token = a.accessToken
                token!!
            }
            is GoogleAuth.Authorization.NeedsUser -> {
                // Needing user consent mid-run marks the account signed out and asking for
                // sign-in, and the SIGNED_OUT error makes runOnce report SKIPPED rather than
                // FAILED.
                state.update { it.copy(signedIn = false, needsSignIn = true) }
                emitStatus()
                throw SyncStoreError(SyncErrorKind.SIGNED_OUT, "Google wants you to sign in again.")
            }
        }
    }
}
