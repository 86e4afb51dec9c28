package com.drabelor.lookup.account

import com.drabelor.lookup.sync.SyncErrorKind
import com.drabelor.lookup.sync.SyncStoreError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Config cache lifetime: 3600 seconds is one hour.
 */
const val CONFIG_CACHE_SECONDS = 3600L

// 把任意错误归一为 [AccountError]（[AccountApiException] 沿用其类别；[SyncStoreError] 按网络/服务器/其它
// 分类；其余归为 OTHER）。
fun accountErrorInfo(error: Throwable): AccountError =
    if (error is AccountApiException) AccountError(error.kind, error.message ?: "")
    else if (error is SyncStoreError) AccountError(
        when (error.kind) {
            // Only NETWORK and SERVER keep their category; every other sync kind maps to OTHER.
            SyncErrorKind.NETWORK -> AccountErrorKind.NETWORK
            SyncErrorKind.SERVER -> AccountErrorKind.SERVER
            else -> AccountErrorKind.OTHER
        },
        error.message ?: "",
    )
    else AccountError(AccountErrorKind.OTHER, error.message ?: error.toString())

/**
 * The client side of the service account. Owns the session: signs in with
 * Google when one is needed, persists the API-issued session, refreshes the
 * user profile + remote config, and signs out locally no matter what.
 *
 * All state lives in the injected [AccountStore] and is read synchronously
 * through [status].
 */
class AccountService(
    private val store: AccountStore,
    private val api: AccountApi?,
    private val device: DeviceInfo,
    private val google: AccountGoogle,
    private val log: (String, Throwable) -> Unit = { _, _ -> },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val lock = Any()

    @Volatile private var loaded = false
    @Volatile private var stored = StoredAccount.EMPTY
    @Volatile private var session: String? = null
    @Volatile private var needsSignIn = false
    @Volatile private var connecting = false

    // Bumped on every sign-out and on every email sign-in. Each flow captures
    // it when it starts and discards its result if it moved (see [isStale]).
    private val generation = AtomicInteger()
    private val connectLock = Mutex()

    // The last failure shown in the status; cleared on success and sign-out.
    @Volatile private var lastError: AccountError? = null

    // Runs during construction, before load(), so the first emitted status reflects the empty
    // state with no session until start() or another call has loaded.
    private val _status = MutableStateFlow(computeStatus())
    val status: StateFlow<AccountStatus> = _status.asStateFlow()

    /** Load persisted identity state. Idempotent. */
    private fun load() {
        // Double-checked: loaded is volatile and is set last under the lock, so a thread that sees
        // true also sees the loaded stored and session.
        if (loaded) return
        synchronized(lock) {
            if (loaded) return
            val persisted = StoredAccount.parse(store.stateJson())
            stored = persisted
            session = store.session()
            // A persisted session without a recorded sign-in method is treated
            // as a Google sign-in.
            if (session != null && persisted.method == null) {
                stored = persisted.copy(
                    method = SignInMethod.GOOGLE,
                    lastMethod = persisted.lastMethod ?: SignInMethod.GOOGLE,
                )
            }
            loaded = true
        }
    }

    /** Called once the app is ready: restores any session and syncs quietly. */
    suspend fun start() {
        withContext(Dispatchers.IO) { load() }
        emitStatus()
        // A sync runs only with a persisted session or a possible silent Google sign-in; otherwise
        // start only emits the loaded status.
        if (api != null && (session != null || mayConnectGoogle())) refresh()
    }

    /** Current read model (synchronous, never does I/O). */
    fun status(): AccountStatus {
        load()
        return computeStatus()
    }

    // Whether a silent Google sign-in may be attempted: the last sign-in
    // method is Google and the platform still has a signed-in Google account.
    private fun mayConnectGoogle(): Boolean =
        stored.method != SignInMethod.EMAIL &&
            (stored.lastMethod ?: SignInMethod.GOOGLE) == SignInMethod.GOOGLE &&
            google.isSignedIn

    // The email session ended while the persisted sign-in method is email.
    private fun emailEnded(): Boolean = session == null && stored.method == SignInMethod.EMAIL

    private fun computeStatus(): AccountStatus {
        val emailEnded = emailEnded()
        // Hidden while signed out — an old account must not show signed-in UI.
        val enabled = api != null && (session != null || emailEnded || mayConnectGoogle())
        var s = stored
        // The second component of the stored account, used when the profile gives no allowance.
        val (_, storedAllowance) = s
        return AccountStatus(
            available = api != null,
            state = when {
                !enabled -> AccountStatus.State.SIGNED_OUT
                connecting -> AccountStatus.State.CONNECTING
                session != null -> AccountStatus.State.CONNECTED
                else -> AccountStatus.State.NOT_CONNECTED
            },
            email = if (enabled) s.user?.email else null,
            credits = if (enabled) s.user?.credits else null,
            allowance = (if (enabled) s.user?.credits?.allowance else null) ?: storedAllowance,
            aiEnabled = s.ai?.let { it.enabled && it.features.contains("translate") },
            needsSignIn = enabled && (needsSignIn || emailEnded),
            lastError = if (enabled) lastError else null,
            method = if (enabled) (stored.method ?: SignInMethod.GOOGLE) else null,
            methods = if (enabled) s.user?.methods ?: emptyList() else emptyList(),
            emailSignInAvailable = s.signIn?.email == true,
            googleSignInAvailable = s.signIn?.google != false,
            emailAllowance = s.emailAllowance,
            explainOffered = api != null && s.ai?.enabled == true && s.ai.features.contains("explain"),
            ocrOffered = api != null && s.ai?.enabled == true && s.ai.features.contains("ocr") && s.ai.ocrPageCredits != null,
            ocrCredits = if (api != null) s.ai?.ocrPageCredits else null,
            aiLevels = s.ai?.levels.takeIf { api != null && it != null && it.size >= 2 } ?: emptyList(),
            lineCredits = if (api != null && s.ai?.enabled == true && s.ai.features.contains("translate")) {
                // The translation price is taken from the first level.
                s.ai.levels?.firstOrNull()?.credits
            } else null,
            creditProducts = if (api != null) s.creditProducts else emptyList(),
            stripeProducts = if (api != null) s.stripeProducts else emptyList(),
            stripePlans = if (api != null) s.stripePlans else emptyList(),
            subscription = if (enabled) s.user?.subscription else null,
            purchaseAccountId = if (enabled) s.user?.purchaseAccountId else null,
            reportsOffered = enabled && s.user?.reports == true,
            aiFeedbackOffered = enabled && s.user?.aiFeedback == true,
        )
    }

    /**
     * Refresh the session and user profile, and read remote config. Failures
     * record [lastError]; an unauthenticated session is dropped.
     */
    suspend fun refresh(): AccountStatus = withContext(Dispatchers.IO) {
        load()
        val client = api ?: return@withContext status()
        val capturedSession = session
        if (capturedSession == null) {
            // Without a session there is no profile to read: it either connects silently or only
            // reads config, subject to the hourly limit.
            if (mayConnectGoogle()) connect() else readConfig(client)
            return@withContext status()
        }
        val capturedGeneration = generation.get()
        try {
            // Profile and config are read in parallel; a failed config read
            // yields null.
            val (user, cfg) = coroutineScope {
                // A config failure becomes null and does not cancel the profile read; a failing
                // me() throws out of the scope and reaches the catches below.
                val config = async { runCatching { client.config() }.getOrNull() }
                client.me(capturedSession) to config.await()
            }
            // A sign-out or email sign-in during the reads bumped the generation, so the old
            // profile must not be saved.
            if (capturedGeneration != generation.get()) return@withContext status() // signed out mid-flight
            lastError = null
            cfg?.let { configAt = now() }
            val account = stored.copy(user = user)
            save(cfg?.let { account.withConfig(it) } ?: account)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            if (capturedGeneration != generation.get()) return@withContext status()
            val info = error as? AccountApiException
            // An expired session is dropped and a silent Google sign-in is tried once; any other
            // error is recorded in lastError.
            if (info?.kind == AccountErrorKind.UNAUTHENTICATED) {
                setSession(null)
                if (mayConnectGoogle()) connect()
            } else {
                fail(error)
            }
        }
        emitStatus()
        status()
    }

    @Volatile private var configAt: Long? = null
    private fun readConfig(client: AccountApi) {
        val last = configAt
        // Config is read at most once per hour: 60 * 60 * 1000 = 3,600,000 ms.
        if (last != null && now() - last < CONFIG_CACHE_SECONDS * 1000) return
        // Captured before the network read so a sign-out during it discards the result; configAt
        // is still updated.
        val g = generation.get()
        val cfg = try {
            client.config()
        } catch (error: Exception) {
            return
        }
        configAt = now()
        if (g == generation.get()) save(stored.withConfig(cfg))
    }

    /**
     * Sign out. Invalidates locally first, then clears server-side state
     * best-effort.
     */
    suspend fun signOut(): AccountStatus = withContext(Dispatchers.IO) {
        load()
        val captured = session
        // Bumped before anything is cleared so in-flight refreshes and connects see a new
        // generation and discard their results.
        generation.incrementAndGet()
        lastError = null
        needsSignIn = false
        setSession(null)
        save(stored.signedOut())
        // The captured token is used because the session was already cleared above; the server
        // call runs only after local state is gone.
        if (captured != null && api != null) {
            try {
                api.signOut(captured)
            } catch (error: Exception) {
                // Local sign-out already happened.
                log("account sign-out", error)
            }
        }
        status()
    }

    /** Delete the account, then sign out locally. */
    suspend fun deleteAccount(): AccountStatus {
        // If the delete call throws, the exception propagates and no local sign-out happens.
        withSession { client, token -> client.deleteAccount(token) }
        generation.incrementAndGet()
        lastError = null
        needsSignIn = false
        setSession(null)
        save(stored.signedOut())
        return status()
    }

    /**
     * The native Google widget reported a signed-in account: records Google
     * as the last sign-in method and refreshes. A no-op for an email sign-in.
     */
    suspend fun syncSignedIn(): AccountStatus {
        withContext(Dispatchers.IO) { load() }
        // An email sign-in ignores the Google widget entirely.
        if (stored.method == SignInMethod.EMAIL) return status()
        if (stored.lastMethod != SignInMethod.GOOGLE) {
            save(stored.copy(lastMethod = SignInMethod.GOOGLE))
        }
        return refresh()
    }

    /** The native Google widget reported no session: drop to signed-out. */
    suspend fun syncSignedOut(): AccountStatus {
        // An email sign-in is not affected by the Google widget.
        withContext(Dispatchers.IO) { load() }
        if (stored.method == SignInMethod.EMAIL) return status()
        return signOut()
    }

    /**
     * Sign in at the moment the user picks the Google method. Only connects
     * while no session exists and the platform has a signed-in Google account.
     */
    suspend fun signInWithGoogle(): AccountStatus = withContext(Dispatchers.IO) {
        load()
        // No-op when already signed in, without an API, or without a platform Google account.
        if (session != null || api == null || !google.isSignedIn) return@withContext status()
        lastError = null
        needsSignIn = false
        // Clear the previous profile and method before connecting.
        save(stored.copy(user = null, method = null, lastMethod = SignInMethod.GOOGLE))
        connect()
        status()
    }

    /**
     * Start an email sign-in: the service emails a code to [email].
     * Returns the seconds the server allows before another code.
     */
    suspend fun startEmailSignIn(email: String, language: String): Int =
        withContext(Dispatchers.IO) { requireApi().startEmail(email.trim(), language) }

    /** Finish an email sign-in with the emailed code; adopts the session. */
    suspend fun verifyEmailCode(email: String, code: String): AccountStatus =
        withContext(Dispatchers.IO) {
            load()
            val client = requireApi()
            // Incrementing, not just reading, invalidates any in-flight Google connect or refresh;
            // a sign-out during verification bumps it again and fails the check below.
            val capturedGeneration = generation.incrementAndGet()
            val (sessionId, user) = client.verifyEmail(email.trim(), code.trim(), device)
            if (capturedGeneration != generation.get()) {
                // A sign-out raced the code entry: the fresh session must not
                // survive it.
                runCatching { client.signOut(sessionId) }
                return@withContext status()
            }
            val oldSession = session
            needsSignIn = false
            lastError = null
            setSession(sessionId)
            // The profile comes with the sign-in response.
            save(stored.copy(
                user = user,
                method = SignInMethod.EMAIL,
                lastMethod = SignInMethod.EMAIL,
            ))
            // Switching accounts revokes the previous server session —
            // best-effort cleanup.
            if (oldSession != null && oldSession != sessionId) {
                runCatching { client.signOut(oldSession) }
            }
            // Clearing configAt makes readConfig skip its hourly limit.
            configAt = null // re-read config right away, not hourly
            readConfig(client)
            status()
        }

    /**
     * Attach an email method to the signed-in account: emails a code to
     * [email]. Returns the resend interval in seconds.
     */
    suspend fun startAddEmail(email: String, language: String): Int =
        withSession { client, token -> client.addEmailStart(token, email.trim(), language) }

    /** Confirm the attach with the emailed code; refreshes the method list. */
    suspend fun verifyAddEmail(email: String, code: String): AccountStatus {
        val user = withSession { client, token ->
            client.addEmailVerify(token, email.trim(), code.trim())
        }
        save(stored.copy(user = user))
        return status()
    }

    /**
     * Attach the platform's Google account. False when no Google ID token is
     * available; throws [AccountApiException] when the service refuses.
     */
    suspend fun addGoogle(): Boolean = withContext(Dispatchers.IO) {
        load()
        requireApi()
        // Returns false before any service call when no token is available.
        val token = google.idToken() ?: return@withContext false
        val user = withSession { client, t -> client.addGoogle(t, token) }
        save(stored.copy(user = user, method = SignInMethod.GOOGLE, lastMethod = SignInMethod.GOOGLE))
        true
    }

    /** Whether a Google method is linked to this account. */
    fun hasGoogle(): Boolean {
        load()
        // A live Google session counts even if the profile lists no methods.
        if (session != null && stored.method == SignInMethod.GOOGLE) return true
        return stored.user?.methods.orEmpty().any { it.type == SignInMethod.GOOGLE }
    }

    private fun requireApi(): AccountApi = api
        ?: throw AccountApiException(AccountErrorKind.OTHER, "Accounts are not available in this build.")

    /** The service-reported AI model version, or an empty string. */
    fun modelVersion(): String { load(); return stored.ai?.modelVersion ?: "" }

    /**
     * Perform an authenticated call, re-establishing a silent sign-in once on
     * [AccountErrorKind.UNAUTHENTICATED].
     */
    suspend fun <T> withSession(run: (AccountApi, String) -> T): T =
        withContext(Dispatchers.IO) {
            load()
            val client = requireApi()
            var token = currentSession()
            try {
                return@withContext succeeded(run(client, token))
            } catch (auth: AccountApiException) {
                if (auth.kind != AccountErrorKind.UNAUTHENTICATED) throw failed(auth)
            }
            // Only the token that failed is cleared; if another flow already replaced the session,
            // the newer one is kept and reused.
            synchronized(lock) { if (session == token) setSession(null) }
            // May connect silently; without a session, this throws the not-connected error instead
            // of retrying.
            token = currentSession()
            try {
                // The retry happens once: a second UNAUTHENTICATED is thrown to the caller.
                return@withContext succeeded(run(client, token))
            } catch (error: AccountApiException) {
                throw failed(error)
            }
        }

    private suspend fun currentSession(): String {
        if (session == null && mayConnectGoogle()) connect()
        return session ?: throw notConnected()
    }

    // A successful call clears a recorded error.
    private fun <T> succeeded(result: T): T {
        if (lastError != null) {
            lastError = null
            emitStatus()
        }
        return result
    }

    // Blocked and update-required errors are recorded so the status shows
    // them; other errors are only passed on.
    private fun failed(error: AccountApiException): AccountApiException {
        // Only these two kinds are recorded in lastError; the rest leave the status unchanged.
        if (
            error.kind != AccountErrorKind.BLOCKED && error.kind != AccountErrorKind.UPDATE_REQUIRED
        ) return error
        fail(error)
        emitStatus()
        return error
    }

    /**
     * Redeem a Google Play credit-package purchase: trades the Play purchase
     * token for app credits and adopts the returned balance into local state.
     */
    suspend fun redeemGooglePurchase(productId: String, purchaseToken: String): PurchaseResult {
        val redeemed: PurchaseResult = withSession { client, token ->
            client.redeemGooglePurchase(token, productId, purchaseToken)
        }
        updateCredits(redeemed.credits)
        return redeemed
    }

    /** Send a bug or feature report. Returns the service's report id. */
    suspend fun sendReport(kind: String, description: String, snapshot: JSONObject, images: List<ByteArray>): String {
        try {
            return withSession { client, token ->
                client.report(token, kind, description, snapshot, images)
            }
        } catch (error: AccountApiException) {
            // The service turned reports off: drop the permission locally.
            if (error.kind == AccountErrorKind.UNAVAILABLE) reportsTurnedOff()
            throw error
        }
    }

    /**
     * Local update of the server-owned reports switch after the service
     * reported it off. Updates the stored profile and emits the status.
     */
    private fun reportsTurnedOff() {
        load()
        val user = stored.user ?: return
        // Already off: returns without a redundant write or status emission.
        if (!user.reports) return
        save(stored.copy(user = user.copy(reports = false)))
    }

    /** Send AI-output feedback. */
    suspend fun sendAiFeedback(kind: String, verdict: String, reason: String?, note: String?, snapshot: JSONObject) {
        try {
            withSession { client, token -> client.aiFeedback(token, kind, verdict, reason, note, snapshot) }
        } catch (error: AccountApiException) {
            // Same as reports: the switch goes off when the service reports it
            // unavailable.
            if (error.kind == AccountErrorKind.UNAVAILABLE) aiFeedbackTurnedOff()
            throw error
        }
    }

    // Mirror of [reportsTurnedOff] for the feedback permission.
    private fun aiFeedbackTurnedOff() {
        load()
        val user = stored.user ?: return
        if (!user.aiFeedback) return
        save(stored.copy(user = user.copy(aiFeedback = false)))
    }

    /** Store credit figures reported by the service; keeps the last known allowance. */
    fun updateCredits(credits: AccountCredits) {
        load()
        val user = stored.user ?: return
        // A report without an allowance keeps the previous one, e.g. stored allowance 500 and new
        // credits with a null allowance keep 500.
        save(stored.copy(user = user.copy(credits = credits.copy(
            allowance = credits.allowance ?: user.credits.allowance,
        ))))
    }

    private fun notConnected(): AccountApiException = when {
        emailEnded() -> AccountApiException(
            AccountErrorKind.UNAUTHENTICATED,
            "The email sign-in ended: sign in again with a new code under Settings → Account and sync.",
        )
        needsSignIn -> AccountApiException(
            AccountErrorKind.UNAUTHENTICATED,
            "Sign in again under Settings → Account and sync.",
        )
        // Surface what the last connection attempt failed with, read once as another call may clear it.
        else -> lastError?.let { AccountApiException(it.kind, it.message) } ?: AccountApiException(
            AccountErrorKind.UNAUTHENTICATED,
            "Sign in under Settings → Account and sync.",
        )
    }

    /** Silently sign in, swallowing (and recording) failure. */
    private suspend fun connect() {
        val client = api ?: return
        // One capture for both checks: a concurrent sign-out after the mutex
        // must neither start nor commit a connect.
        val capturedGeneration = generation.get()
        // The generation was captured before waiting; after the wait, both checks run again
        // because another connect may have set a session or a sign-out may have bumped the
        // generation.
        connectLock.withLock {
            if (session != null || capturedGeneration != generation.get()) return
            connecting = true
            emitStatus()
            // The finally block resets connecting even if getSession throws, so the status never
            // stays CONNECTING.
            try { getSession(client, capturedGeneration) } finally {
                connecting = false
                emitStatus()
            }
        }
    }

    // A connect whose generation moved is discarded: it must not commit a
    // session or record an error after a sign-out.
    private fun isStale(captured: Int): Boolean = captured != generation.get()

    private fun getSession(client: AccountApi, capturedGeneration: Int) {
        try {
            val token = google.idToken()
            if (isStale(capturedGeneration)) return
            if (token == null) {
                // No Google ID token available: ask for a sign-in while the
                // platform still reports a signed-in Google account.
                needsSignIn = google.isSignedIn
                return
            }
            val (sessionId, user) = client.signIn(token, device)
            if (isStale(capturedGeneration)) {
                // A sign-out raced the sign-in: the fresh session must not
                // survive it.
                runCatching { client.signOut(sessionId) }
                return
            }
            needsSignIn = false
            lastError = null
            setSession(sessionId)
            // The response carries the profile, so only config remains
            // (best-effort — a failed read is ignored).
            save(stored.copy(user = user, method = SignInMethod.GOOGLE, lastMethod = SignInMethod.GOOGLE))
            // Runs after the session and profile are saved, so a config failure cannot undo the
            // sign-in.
            runCatching { client.config() }.getOrNull()?.let { cfg ->
                if (!isStale(capturedGeneration)) {
                    configAt = now()
                    save(stored.withConfig(cfg))
                }
            }
        } catch (error: Exception) {
            // A stale attempt records no error, so a sign-out never ends with an error from an
            // earlier connect.
            if (!isStale(capturedGeneration)) fail(error)
        }
    }

    private fun fail(error: Throwable) {
        val info = accountErrorInfo(error)
        lastError = info
        // The session is cleared in memory and in the store, so later calls must sign in again.
        if (info.kind == AccountErrorKind.BLOCKED) setSession(null) // a ban kills the session
        // Only network and server failures are logged; others are just recorded.
        if (info.kind == AccountErrorKind.NETWORK || info.kind == AccountErrorKind.SERVER) {
            log("account", error)
        }
    }

    private fun setSession(token: String?) {
        session = token
        store.setSession(token)
    }

    // The new state is kept in memory first, then persisted, then emitted, so the emitted status
    // reads the new state.
    private fun save(next: StoredAccount) {
        stored = next
        store.setStateJson(next.toJson())
        emitStatus()
    }

    private fun emitStatus() { _status.value = computeStatus() }
}
