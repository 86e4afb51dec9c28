package com.drabelor.lookup

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration

import com.drabelor.lookup.account.ACCOUNT_API_URL
import com.drabelor.lookup.account.ACCOUNT_REPORT_TIMEOUT_MS
import com.drabelor.lookup.account.ACCOUNT_REQUEST_TIMEOUT_MS
import com.drabelor.lookup.account.ACCOUNT_TRANSLATE_TIMEOUT_MS
import com.drabelor.lookup.account.AccountApi
import com.drabelor.lookup.account.AccountGoogle
import com.drabelor.lookup.account.AccountService
import com.drabelor.lookup.account.AccountStore
import com.drabelor.lookup.account.DeviceInfo
import com.drabelor.lookup.account.GOOGLE_WEB_CLIENT_ID
import com.drabelor.lookup.account.isAccountServerConfigured
import com.drabelor.lookup.billing.CreditPurchases
import com.drabelor.lookup.billing.CustomTabsCheckoutLauncher
import com.drabelor.lookup.billing.PlayBillingStore
import com.drabelor.lookup.billing.StripePurchases
import com.drabelor.lookup.dictionary.DictionaryManager
import com.drabelor.lookup.history.AtomicLookupHistoryFile
import com.drabelor.lookup.history.LookupHistory
import com.drabelor.lookup.notebook.NotebookDatabase
import com.drabelor.lookup.notebook.ScreenshotStore
import com.drabelor.lookup.sync.DatabaseSyncNotebook
import com.drabelor.lookup.sync.DriveStore
import com.drabelor.lookup.sync.GoogleAuth
import com.drabelor.lookup.sync.JsonSyncStateStore
import com.drabelor.lookup.sync.SyncAuthorizer
import com.drabelor.lookup.sync.SyncService
import com.drabelor.lookup.sync.SyncTriggers
import com.drabelor.lookup.sync.UrlConnectionTransport as SyncUrlConnectionTransport
import com.drabelor.lookup.sync.WorkManagerSyncScheduler
import com.drabelor.lookup.translation.AnthropicEngine
import com.drabelor.lookup.translation.DeepLEngine
import com.drabelor.lookup.translation.NotebookAiEngine
import com.drabelor.lookup.translation.NotebookAiExplainer
import com.drabelor.lookup.translation.NotebookAiReader
import com.drabelor.lookup.translation.OpenAiCompatibleEngine
import com.drabelor.lookup.translation.PassageHistory
import com.drabelor.lookup.translation.Translator
import com.drabelor.lookup.translation.UrlConnectionTransport
import com.drabelor.lookup.ui.DictionaryInstallService
import com.drabelor.lookup.ui.FloatingButtonRestore
import com.drabelor.lookup.ui.FloatingButtonService
import com.drabelor.lookup.ui.floatingButtonRestore
import com.drabelor.lookup.update.UpdateApi
import com.drabelor.lookup.update.UpdateChecker
import com.drabelor.lookup.update.UpdateManager
import com.drabelor.lookup.update.UpdateScheduler
import com.drabelor.lookup.usage.Usage

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

/**
 * Throws ClassCastException if the application context is not a NotebookApplication.
 */
val Context.app: NotebookApplication
    get() = applicationContext as NotebookApplication

private const val TAG = "Notebook"
const val TIMING_TAG = "Timing"

/**
 * The phone's make and model for display, with the make's first letter
 * capitalised. Falls back to "Android" when both are blank, and leaves the
 * make out when the model already starts with it.
 */
fun phoneName(
    manufacturer: String = Build.MANUFACTURER.orEmpty(),
    model: String = Build.MODEL.orEmpty(),
): String {
    // Only the first letter changes: "samsung" becomes "Samsung" and "LGE" stays "LGE".
    val make = manufacturer.trim().replaceFirstChar { it.titlecase() }
    val product = model.trim()
    return when {
        product.isEmpty() -> make.ifEmpty { "Android" }
        make.isEmpty() -> product
        // some builds already put the make in the model ("samsung SM-S928B")
        product.startsWith(make, ignoreCase = true) -> product
        else -> "$make $product"
    }
}

class NotebookApplication : Application(), Configuration.Provider {
    /**
     * The SupervisorJob keeps one failed child from cancelling its siblings. No dispatcher is
     * given, so launches that name none run on Dispatchers.Default.
     */
    val scope = CoroutineScope(SupervisorJob())

    lateinit var settings: Settings
        private set
    lateinit var notebook: NotebookDatabase
        private set
    lateinit var screenshots: ScreenshotStore
        private set
    lateinit var lookupHistory: LookupHistory
        private set
    lateinit var dictionary: DictionaryManager
        private set
    lateinit var translator: Translator
    val passageHistory = PassageHistory()

    lateinit var deepL: DeepLEngine
        private set
    lateinit var openAi: OpenAiCompatibleEngine
        private set
    lateinit var anthropic: AnthropicEngine
        private set
    lateinit var explainer: NotebookAiExplainer
        private set
    lateinit var imageReader: NotebookAiReader
        private set

    /**
     * The engine a translation will really use: the chosen one, unless that is
     * Notebook AI and the account cannot serve it. With no choice, Notebook AI
     * when it is available and there is no DeepL key, otherwise DeepL.
     */
    fun translationEngineId(chosen: String? = settings.translationEngine.value): String {
        if (chosen != null && (chosen != "notebook-ai" || account.status().available)) return chosen
        // With no choice, Notebook AI wins only when it is available and no DeepL key is set.
        // Otherwise DeepL is the fallback.
        if (account.status().available && !settings.hasDeepLKey()) return "notebook-ai"
        return "deepl"
    }
    lateinit var usage: Usage
        private set

    lateinit var account: AccountService
        private set

    /**
     * Null when no account server is configured, so calls go through ?.
     */
    var updates: UpdateManager? = null
        private set
    var stripePurchases: StripePurchases? = null
        private set
    var purchases: CreditPurchases? = null
        private set

    lateinit var sync: SyncService
        private set
    lateinit var googleAuth: GoogleAuth
        private set

    /**
     * WorkManager starts from this where androidx.startup's provider has not started it (under Robolectric).
     * Its work runs in the app's own process, named by the package where the platform names none.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setDefaultProcessName(packageName).build()

    override fun onCreate() {
        super.onCreate()
        settings = Settings(this)
        notebook = NotebookDatabase(this)
        screenshots = ScreenshotStore(File(filesDir, "screenshots"))
        lookupHistory = LookupHistory(
            AtomicLookupHistoryFile(File(filesDir, "lookup-history.json")),
            save = { write -> scope.launch(Dispatchers.IO) { write() } },
            onImagesDropped = { gone ->
                scope.launch(Dispatchers.IO) {
                    // Runs on IO with failures swallowed, so a failed delete never reaches the
                    // history.
                    runCatching { screenshots.removeUnused(gone, keptScreenshots()) }
                }
            }
        )
        // Captures the notebook lets go of are removed unless something else still refers to them.
        notebook.onScreenshotsReleased = { gone ->
            screenshots.removeUnused(gone, keptScreenshots())
        }
        // Sweep captures nothing refers to any more.
        scope.launch(Dispatchers.IO) { runCatching { screenshots.removeOrphans(keptScreenshots()) } }
        // client is a getter, not a stored field, so reading it here before its declaration is
        // fine.
        usage = Usage(this, scope, ACCOUNT_API_URL, client, isAccountServerConfigured())
        usage.start()
        updates = if (isAccountServerConfigured()) {
            UpdateManager(this, scope, UpdateChecker(UpdateApi(ACCOUNT_API_URL, client, UrlConnectionTransport(15_000))))
        } else null
        updates?.start()
        // Schedule the periodic background update check.
        UpdateScheduler.schedule(this)
        dictionary = DictionaryManager(this, scope,
            onInstall = { DictionaryInstallService.start(this) },
            onInstalled = { result -> DictionaryInstallService.finished(this, result) })
        deepL = DeepLEngine({ settings.deepL.value.options })
        openAi = OpenAiCompatibleEngine({ settings.openAi.value.options })
        anthropic = AnthropicEngine({ settings.anthropic.value.options })
        dictionary.load()
        // Once the dictionary has loaded, make sure the pack for the saved
        // gloss language is there.
        scope.launch {
            // Suspends until loading ends. If loading has already ended, it returns at once.
            dictionary.status.first { !it.loading }
            dictionary.ensurePack(settings.glossLanguage.value)
        }
        // Secrets are read on IO, off the main thread that runs onCreate.
        scope.launch(Dispatchers.IO) { settings.loadSecrets() }
        googleAuth = GoogleAuth(this)
        // startSync comes first because the account's Google hooks read sync and googleAuth once
        // the launched account.start() runs. Sync reaches account only from launched lambdas.
        startSync()
        startFloatingButton()
        startAccount()
        // Notebook AI translation and explanation both follow the AI access level.
        val notebookAi = NotebookAiEngine(account) { settings.aiLevel.value }
        explainer = NotebookAiExplainer(account) { settings.aiLevel.value }
        imageReader = NotebookAiReader(account, scope)
        // The engine is picked anew for every translation.
        translator = Translator(
            onUsed = { engine, ok ->
                usage.counters.translation(if (ok) engine else "failed")
            }
        ) {
            // Evaluated on every translation, so a change of setting or account status applies to
            // the next call without rebuilding the translator.
            when (translationEngineId()) {
                "notebook-ai" -> notebookAi
                "openai-compatible" -> openAi
                "anthropic" -> anthropic
                else -> deepL
            }
        }
    }

    // The platform account, plus Play and Stripe credit purchases when an
    // account server is configured.
    private fun startAccount() {
        // With no account server there is no api, and so no Play or Stripe purchases. Both stay
        // null.
        val api = if (isAccountServerConfigured()) {
            // Deadlines grow from foreground (15_000) to streaming (35_000) to background
            // (60_000). The timing log keeps only the part of the URL after "/v1/", or the whole
            // URL when it has none.
            AccountApi(
                ACCOUNT_API_URL, client,
                foreground = UrlConnectionTransport(ACCOUNT_REQUEST_TIMEOUT_MS),
                // Streaming calls get a longer deadline and log their timings.
                streaming = UrlConnectionTransport(ACCOUNT_TRANSLATE_TIMEOUT_MS, onTiming = { req, t ->
                    Log.i(
                        "Timing",
                        "${req.method} ${req.url.substringAfter("/v1/")}: sent ${t.bytesSent} B by ${t.sentMs} ms, status ${t.status} at ${t.firstByteMs} ms, ${t.bytesReceived} B by ${t.totalMs} ms",
                    )
                }),
                background = UrlConnectionTransport(ACCOUNT_REPORT_TIMEOUT_MS),
            )
        } else null
        account = AccountService(
            store = object : AccountStore {
                override fun session(): String? = settings.accountSession()
                override fun setSession(token: String?) { settings.setAccountSession(token) }
                override fun stateJson(): String? = settings.accountStateJson()
                override fun setStateJson(json: String) { settings.setAccountStateJson(json) }
            },
            api = api,
            device = DeviceInfo(phoneName(), "android"),
            google = object : AccountGoogle {
                // Read at call time, so sync must already be assigned by then.
                override val isSignedIn: Boolean get() = sync.isSignedIn()
                override fun idToken(): String? =
                    googleAuth.idToken(sync.accountEmail(), GOOGLE_WEB_CLIENT_ID)
            },
            log = { message, error -> Log.w("Notebook", message, error) }
        )
        // Purchase objects exist only with an api, so callers must handle null.
        if (api != null) {
            // Credits bought through Google Play.
            purchases = CreditPurchases(PlayBillingStore(this), account, scope) { m, e ->
                Log.w("Notebook", m, e)
            }
            // Credits bought through a Stripe checkout opened in a custom tab.
            val opener = CustomTabsCheckoutLauncher(this)
            stripePurchases = StripePurchases(
                account = account,
                checkout = opener,
                purchaseId = { settings.stripePurchaseId() },
                setPurchaseId = { settings.setStripePurchaseId(it) },
                log = { m, e -> Log.w("Notebook", m, e) },
            )
        }
        // These steps run in order in one coroutine. Redeeming and loading begin only after
        // account.start() returns.
        scope.launch {
            account.start()
            // Redeem any Play purchase not yet credited.
            purchases?.redeemOutstanding()
            stripePurchases?.load()
        }
    }

    /** Setting a screenshot aside never deletes it while something else still refers to it. */
    fun releaseScreenshot(name: String) {
        // letGo comes before the sweep. The sweep deletes the name only if neither the notebook
        // nor the lookup history still lists it.
        screenshots.letGo(name)
        scope.launch(Dispatchers.IO) {
            // Failures are swallowed, so an undeleted file is left for the orphan sweep in
            // onCreate.
            runCatching { screenshots.removeUnused(setOf(name), keptScreenshots()) }
        }
    }

    /** Every capture the notebook or the lookup history still refers to. */
    fun keptScreenshots(): Set<String> =
        notebook.liveScreenshots().toSet() + lookupHistory.images()

    private fun startSync() {
        val stateStore = JsonSyncStateStore(settings::syncStateJson, settings::setSyncStateJson, phoneName())
        // Asks the stored state for signedIn each time rather than caching it.
        val triggers = SyncTriggers(WorkManagerSyncScheduler(this), { stateStore.get().signedIn })
        sync = SyncService(
            state = stateStore,
            notebook = DatabaseSyncNotebook(notebook, "1.0.0", screenshots) {
                // Attribution notices: those of the installed pack, then JMdict's.
                val installed = dictionary.status.value.info
                (installed?.notices.orEmpty()) + listOf(
                    "JMdict Japanese-Multilingual Dictionary, Electronic Dictionary Research and Development Group, used under CC BY-SA 4.0.",
                    "https://www.edrdg.org/edrdg/licence.html",
                )
            },
            screenshots = screenshots,
            // A run or test may hand in a stand-in authorizer by class name (stubs/StubSyncAuthorizer).
            auth = System.getProperty("lookup.syncAuthorizer")
                ?.let { Class.forName(it).getDeclaredConstructor().newInstance() as SyncAuthorizer } ?: googleAuth,
            driveFor = { token -> DriveStore(SyncUrlConnectionTransport(), token) },
            triggers = triggers,
            scope = scope,
            afterMerge = {
                // Follow the aliases a deleted collection left behind, falling
                // back to the inbox.
                val current = settings.currentCollectionId.value
                val followed = notebook.followCollectionAliases(current) ?: "inbox"
                if (followed != current) settings.setCurrentCollectionId(followed)
            },
            onSignIn = {
                scope.launch { account.syncSignedIn() }
            },
            onSignOut = {
                scope.launch { account.syncSignedOut() }
            },
            onRunFinished = { usage.counters.feature("syncRuns") },
        )
        // Every local notebook change is reported to the triggers.
        notebook.onLocalChange = triggers::notifyChange
        // Foreground and background changes go to the triggers, with a periodic
        // tick while the app is on screen.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            private var ticker: Job? = null
            override fun onStart(owner: LifecycleOwner) {
                triggers.notifyForeground()
                // Tick every ten minutes while in the foreground.
                ticker = scope.launch {
                    while (isActive) {
                        // 10 × 60 × 1000 = 600,000 ms, which is ten minutes. The first tick comes
                        // a full interval after coming to the foreground.
                        delay(10 * 60 * 1000L)
                        triggers.tick()
                    }
                }
            }
            override fun onStop(owner: LifecycleOwner) {
                ticker?.cancel()
                ticker = null
                triggers.notifyBackground()
            }
        })
    }

    private fun startFloatingButton() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // On coming to the foreground, restart the floating button if it
            // should be running, or forget it when it cannot be.
            override fun onStart(owner: LifecycleOwner) {
                // Checked on every start because the overlay permission can be changed in system
                // settings while the app is away.
                val permissionGranted = android.provider.Settings.canDrawOverlays(this@NotebookApplication)
                val action = floatingButtonRestore(
                    intended = settings.floatingButtonEnabled.value,
                    running = FloatingButtonService.running.value,
                    permissionGranted = permissionGranted
                )
                when (action) {
                    FloatingButtonRestore.START -> FloatingButtonService.start(this@NotebookApplication)
                    // Clears the saved intent so the button is not retried while the permission is
                    // missing.
                    FloatingButtonRestore.FORGET -> settings.setFloatingButtonEnabled(false)
                    FloatingButtonRestore.NOTHING -> Unit
                }
            }
        })
    }

    /**
     * Rebuilt on each read. On a device reporting release 14 it reads "android/1.0.0 (android
     * 14)".
     */
    private val client: String
        get() = "android/1.0.0 (android ${Build.VERSION.RELEASE})"
}
