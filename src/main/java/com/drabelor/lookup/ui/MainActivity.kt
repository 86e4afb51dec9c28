/*
 * Top-level navigation for the app: the activity keeps the tab, settings section, setup flag and
 * two one-shot requests (a search and a new lookup) in Compose state, restores them from the saved
 * bundle or the launch intent, and shows either SetupScreen or MainScreen. MainScreen owns the
 * per-screen state (open entry, open collection, terms view), the drawer and back handling, and
 * hands rendering to MainScaffold, which picks the title, bar icons, bottom bar, floating button
 * and tab content. The one-shot requests flow one way: the activity sets them, MainScreen's
 * effects act on them and call back to clear them. Deletions from any screen go to a shared
 * UndoDeletions, which UndoDeletionsSnackbar turns into an undo snackbar. NavigationMenu is the
 * drawer content, and GlyphIcon draws text glyphs as icons.
 */
package com.drabelor.lookup.ui

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drabelor.lookup.NavigationStyle
import com.drabelor.lookup.R
import com.drabelor.lookup.app
import com.drabelor.lookup.notebook.Collection
import com.drabelor.lookup.ui.theme.NotebookTheme
import com.drabelor.lookup.update.UpdateState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Single activity whose fields are snapshot state, so assigning them from intents, callbacks or
 * lifecycle code recomposes the content set in onCreate.
 */
class MainActivity : ComponentActivity() {
    /**
     * Saved by enum name in onSaveInstanceState and read back through tabNamed, so a name that no
     * longer matches any MainTab falls through to the intent and then to Lookup.
     */
    private var tab: MainTab by mutableStateOf(MainTab.Lookup)
    /**
     * Null means no section is chosen; MainScreen only passes it on while the Settings tab is
     * shown, so a stale value on another tab has no effect.
     */
    private var settingsSection: SettingsSection? by mutableStateOf(null)
    /**
     * While true, the whole content is SetupScreen and MainScreen is not composed at all.
     */
    private var showSetup by mutableStateOf(false)

    // Search text handed over via EXTRA_SEARCH, consumed by the main screen.
    private var pendingSearch: String? by mutableStateOf(null)
    /**
     * Set by lookUpIfLaunched and cleared through onNewLookupShown once MainScreen has cleared the
     * lookup page, so each launch asks for one reset.
     */
    private var pendingLookup by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Restored state wins over the launch intent.
        tab = tabNamed(savedInstanceState?.getString(STATE_TAB))
            ?: tabNamed(intent?.getStringExtra(EXTRA_TAB))
            ?: MainTab.Lookup
        // Unlike the tab, a restored bundle is used even when its section is null, so after
        // recreation the intent's section is ignored; for example, a bundle without a section
        // gives null even if the launch carried EXTRA_SETTINGS_SECTION.
        settingsSection = sectionNamed(
            if (savedInstanceState != null) savedInstanceState.getString(STATE_SETTINGS_SECTION)
            else intent?.getStringExtra(EXTRA_SETTINGS_SECTION)
        )
        // Only on a fresh start, so a recreation does not replay the search.
        if (savedInstanceState == null) {
            // Kept until MainScreen reports it shown, so the search survives until the main screen
            // is composed.
            pendingSearch = intent?.getStringExtra(EXTRA_SEARCH)
        }
        // Setup shows until it is done, unless the launch asks for a specific tab.
        showSetup =
            when {
                // A restored bundle keeps whatever was on screen, setup or not.
                savedInstanceState != null -> savedInstanceState.getBoolean(STATE_SETUP)
                // Setup not done and a plain launch gives true; setup not done and a launch
                // carrying EXTRA_TAB gives false, but setupDone stays unset, so the next launch
                // without a tab shows setup again.
                !app.settings.setupDone.value -> intent?.hasExtra(EXTRA_TAB) != true
                else -> false
            }
        // Must run after showSetup is assigned, because lookUpIfLaunched skips the reset while
        // setup is showing.
        if (savedInstanceState == null) lookUpIfLaunched(intent)

        // Show a notice for sync merges while the Activity is started.
        lifecycleScope.launch {
            // The collector is cancelled when the activity stops and started again when it starts,
            // so toasts are only raised while it is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // An empty notice text is mapped to null so no empty toast is shown.
                this@MainActivity.app.sync.merged.collect { outcomes ->
                    syncedNotice(this@MainActivity, outcomes).ifEmpty { null }?.let {
                        Toast.makeText(this@MainActivity, it, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        setContent {
            NotebookTheme {
                // Paint the window background in the theme's background colour.
                val background = MaterialTheme.colorScheme.background
                // SideEffect runs after every applied composition, so the window background
                // follows a theme switch.
                SideEffect { window.setBackgroundDrawable(ColorDrawable(background.toArgb())) }
                // Null when no update manager exists.
                val updates = app.updates
                // Idle fallback when there is no update manager.
                val idle = remember { MutableStateFlow<UpdateState>(UpdateState.Idle) }
                // Either flow gives the collector below a value; without an update manager it
                // stays Idle, so no dialog appears.
                val state = updates?.state ?: idle
                val update by state.collectAsStateWithLifecycle()
                if (showSetup) {
                    // Opening settings from setup first ends setup, so the main screen shows, then
                    // opens the Dictionary section of the Settings tab.
                    SetupScreen(onFinish = ::finishSetup, onOpenSettings = {
                        finishSetup()
                        settingsSection = SettingsSection.Dictionary
                        openTab(MainTab.Settings)
                    })
                } else {
                    // Every callback writes back into the activity's state fields, so these values
                    // survive recreation through onSaveInstanceState or the intent.
                    MainScreen(
                        tab = tab,
                        onTab = ::openTab,
                        section = settingsSection,
                        onSection = { settingsSection = it },
                        onSetup = { showSetup = true },
                        search = pendingSearch,
                        onSearchShown = { pendingSearch = null },
                        newLookup = pendingLookup,
                        onNewLookupShown = { pendingLookup = false },
                    )
                    // Offer an available update.
                    if (updates != null) {
                        (update as? UpdateState.Available)?.let { available ->
                            UpdateDialog(available.update, updates::download, updates::dismiss)
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this launch, not the first one.
        setIntent(intent)
        // A running Activity receives new launches here instead of in onCreate.
        tabNamed(intent.getStringExtra(EXTRA_TAB))?.let { tab ->
            showSetup = false
            // Only a tab name that matches a MainTab leaves setup and switches; an unknown or
            // missing name leaves the screen as it is.
            openTab(tab)
            if (tab == MainTab.Settings)
                // The section is only taken for the Settings tab; a null or unknown name clears it
                // to no section.
                settingsSection = sectionNamed(intent.getStringExtra(EXTRA_SETTINGS_SECTION))
        }
        // A launch without EXTRA_SEARCH keeps any search that is still pending instead of clearing
        // it.
        intent.getStringExtra(EXTRA_SEARCH)?.let { pendingSearch = it }
        lookUpIfLaunched(intent) // a fresh launch may land while one is running
    }

    // A plain launcher start (not from recents, not during setup) opens Lookup
    // ready for a new lookup.
    private fun lookUpIfLaunched(intent: Intent?) {
        // Infix and binds tighter than ==, so the flag test is (flags and
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0. A tap on the launcher icon passes; a resume
        // from recents carries that flag and keeps the current screen.
        if (
            intent?.action == Intent.ACTION_MAIN &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
            intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY == 0 &&
            !showSetup
        ) {
            // Goes through openTab rather than assigning tab so the stats counting rule stays in
            // one place.
            openTab(MainTab.Lookup)
            pendingLookup = true
        }
    }

    private fun finishSetup() {
        // Persists completion first, so a recreation after this point does not start setup again
        // from the setting.
        app.settings.setSetupDone()
        showSetup = false
    }

    private fun openTab(next: MainTab) {
        // Counts the feature only on entering Stats from another tab: Lookup to Stats counts once,
        // selecting Stats again while on it does not.
        if (next == MainTab.Stats && tab != MainTab.Stats) app.usage.counters.feature("stats")
        tab = next
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored by name so restoring goes through tabNamed instead of an ordinal.
        outState.putString(STATE_TAB, tab.name)
        // A null section is stored as a null string and restored as null by sectionNamed.
        outState.putString(STATE_SETTINGS_SECTION, settingsSection?.name)
        // Saved so setup stays up across recreation even when setupDone is still false.
        outState.putBoolean(STATE_SETUP, showSetup)
    }

    /**
     * Intent extra names for launches into this activity, plus the bundle keys and name lookups
     * used when restoring.
     */
    companion object {
        const val EXTRA_SEARCH = "com.drabelor.lookup.SEARCH"
        const val EXTRA_TAB = "com.drabelor.lookup.TAB"

        // Paired with EXTRA_TAB to pick the section the Settings tab shows.
        const val EXTRA_SETTINGS_SECTION = "com.drabelor.lookup.SETTINGS_SECTION"

        /**
         * Keys into the saved instance state bundle, read only in onCreate.
         */
        private const val STATE_TAB = "tab"
        private const val STATE_SETTINGS_SECTION = "settings_section"
        private const val STATE_SETUP = "setup"
        /**
         * Returns null for a null or unknown name, which lets onCreate chain fallbacks with the
         * elvis operator.
         */
        private fun tabNamed(name: String?) = MainTab.entries.firstOrNull { it.name == name }
        private fun sectionNamed(name: String?) = SettingsSection.entries.firstOrNull { it.name == name }
    }
}

/**
 * Composes the main UI: either a full-screen word detail, or the drawer wrapping MainScaffold. It
 * keeps the open entry, open collection and terms view itself, acts on the activity's one-shot
 * search and new-lookup requests, and registers back handling for each nested level.
 */
@Composable
fun MainScreen(
    tab: MainTab,
    onTab: (MainTab) -> Unit,
    section: SettingsSection?,
    onSection: (SettingsSection?) -> Unit,
    onSetup: () -> Unit,
    search: String?,
    onSearchShown: () -> Unit,
    newLookup: Boolean,
    onNewLookupShown: () -> Unit,
) {
    // rememberSaveable keeps these ids across recreation; each being non-null opens a deeper view.
    var openEntryId by rememberSaveable { mutableStateOf<String?>(null) }
    var openCollectionId by rememberSaveable { mutableStateOf<String?>(null) }
    // Id of the collection whose terms view is open; only honoured on the Collections tab.
    var termsFor by rememberSaveable { mutableStateOf<String?>(null) }
    // Unkeyed, so the Words tab shares one view model across recompositions and tab switches.
    val words: WordsViewModel = viewModel()
    // Collection inspection has its own selection state, so it selects
    // independently of the Words tab's list.
    val collectionWords: WordsViewModel = viewModel(key = "collection")
    val lookupPage = rememberLookupPage()
    // One undo queue shared by the detail screen and every tab, so its snackbar is handled in one
    // place.
    val undo = remember { UndoDeletions() }

    // Clears the open entry, selection and collection filter before searching, so the query runs
    // over the whole word list and its results are visible.
    fun searchWords(query: String) {
        openEntryId = null
        words.clearSelection()
        words.showCollection(null)
        words.updateSearch(query)
    }

    // Re-runs whenever the pending search changes; onSearchShown sets it to null, which restarts
    // the effect and returns at once, so each search is applied once.
    LaunchedEffect(search) {
        val query = search ?: return@LaunchedEffect
        searchWords(query)
        onSearchShown()
    }
    // Keyed on the flag, so resetting it to false after clearing arms the effect for the next
    // launch.
    LaunchedEffect(newLookup) {
        if (!newLookup) return@LaunchedEffect
        openEntryId = null
        lookupPage.clear(true)
        onNewLookupShown()
    }
    // An open entry replaces the whole screen, bars and drawer included.
    openEntryId?.let { entryId ->
        WordDetailScreen(
            entryId,
            { openEntryId = null },
            { passage, collectionId, image ->
                openEntryId = null
                // Opening a passage closes the detail first, then shows it on the Lookup page.
                lookupPage.openPassage(passage, collectionId, image)
                onTab(MainTab.Lookup)
            },
            { page, pageSection ->
                openEntryId = null
                // A Settings target also carries a section; for other pages pageSection is
                // ignored.
                if (page == MainTab.Settings) onSection(pageSection)
                onTab(page)
            },
            undo::offer,
        )
        // Returning here skips everything below, including the BackHandlers, so back handling is
        // left to WordDetailScreen and its close callback.
        return
    }

    val app = LocalContext.current.app
    val notebook = app.notebook
    // May be null before the query delivers; the effects below treat null as not yet known and
    // keep their ids.
    val collections by rememberNotebookQuery(notebook, null) { listCollections() }
    // The saved id outlives other tabs, so going back to Collections through onTab shows the same
    // collection again; showTab resets it.
    val openCollection = if (tab == MainTab.Collections) openCollectionId else null
    val termsCollectionId = if (tab == MainTab.Collections) termsFor else null
    val termsCollection = collections?.firstOrNull { it.id == termsCollectionId }
    // Forget a collection that no longer exists.
    LaunchedEffect(collections, openCollectionId) {
        // The == true check keeps the id while the list is still null, so an unloaded list does
        // not close the collection.
        if (
            openCollectionId != null &&
            collections?.none { it.id == openCollectionId } == true
        ) {
            openCollectionId = null
        }
    }
    // Same rule for the terms view: cleared only when a loaded list no longer contains its
    // collection.
    LaunchedEffect(collections, termsFor) {
        if (
            termsFor != null &&
            collections?.none { it.id == termsFor } == true
        ) {
            termsFor = null
        }
    }
    val settingsSection = if (tab == MainTab.Settings) section else null
    val navigationStyle by app.settings.navigationStyle.collectAsStateWithLifecycle()
    // In drawer mode the bottom bar and settings gear give way to the drawer.
    val drawerMode = navigationStyle == NavigationStyle.Drawer
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scrollToTop = remember { ScrollToTopRequests() }
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Compose hands back presses to the last-registered enabled handler, so these run in reverse
    // order: an open drawer closes first, then a settings section, the terms view, the open
    // collection, and last the tab returns to Lookup.
    BackHandler(enabled = tab != MainTab.Lookup) { onTab(MainTab.Lookup) }
    BackHandler(enabled = openCollection != null) { openCollectionId = null }
    BackHandler(enabled = termsCollectionId != null) { termsFor = null }
    BackHandler(enabled = settingsSection != null) { onSection(null) }
    BackHandler(enabled = drawerState.isOpen) {
        scope.launch { drawerState.close() }
    }
    // May be null, in which case the drawer omits its feedback item.
    val sendFeedback = rememberSendFeedback()

    // Navigation from the menu and bottom bar; the plain onTab is used where a nested view should
    // survive.
    fun showTab(target: MainTab) {
        // Reselecting Collections returns to the collection list, while the terms view is closed
        // for every target.
        if (target == MainTab.Collections) openCollectionId = null
        termsFor = null
        // Choosing the tab that is already shown scrolls its list back to the top.
        if (target == tab && (target == MainTab.Lookup || target == MainTab.Words)) {
            scrollToTop.send()
        }
        onTab(target)
    }

    // Gestures are only enabled while the drawer is already open, so a swipe can close it but only
    // the menu button opens it.
    ModalNavigationDrawer(
        drawerContent = {
            NavigationMenu(
                tab = tab,
                section = settingsSection,
                onTab = {
                    showTab(it)
                    scope.launch { drawerState.close() }
                },
                onSection = {
                    onSection(it)
                    showTab(MainTab.Settings)
                    scope.launch { drawerState.close() }
                },
                onSetup = onSetup,
                onFeedback = sendFeedback,
            )
        },
        drawerState = drawerState,
        gesturesEnabled = drawerMode && drawerState.isOpen,
    ) {
        // Receives the ids already narrowed to the tab that shows them.
        MainScaffold(
            tab = tab,
            section = settingsSection,
            drawerMode = drawerMode,
            collectionId = openCollection,
            collection = collections?.firstOrNull { it.id == openCollection },
            termsCollectionId = termsCollectionId,
            termsCollection = termsCollection,
            words = words,
            collectionWords = collectionWords,
            lookupPage = lookupPage,
            scrollToTop = scrollToTop,
            onMenu = {
                focusManager.clearFocus()
                scope.launch { drawerState.open() }
            },
            onTab = onTab,
            onSelectTab = { showTab(it) },
            onSettingsSection = onSection,
            onSetup = onSetup,
            onCollectionId = { openCollectionId = it },
            onTermsFor = { termsFor = it },
            onEntryId = { openEntryId = it },
            // A search from a screen (Stats, a lookup's card) shows its words on the Words tab.
            onSearch = {
                searchWords(it)
                onTab(MainTab.Words)
            },
            undo = undo,
        )
    }
}

/** The Lookup tab's page, kept across recreation; it starts empty, on the stored collection. */
@Composable
private fun rememberLookupPage(): LookupPageState {
    val app = LocalContext.current.app
    // A custom saver bound to the app restores the page after recreation; the initializer only
    // runs on first composition.
    return rememberSaveable(saver = LookupPageState.saver(app)) {
        LookupPageState(app, null, app.settings.notebookLookupCollectionId(), counted = false)
    }
}

/**
 * Lays out the scaffold for the current tab: the title, navigation icon and actions follow one
 * priority order (selection, terms view, open collection, settings section, tab), and the content
 * switches on the tab.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun MainScaffold(
    tab: MainTab,
    section: SettingsSection?,
    drawerMode: Boolean,
    collectionId: String?,
    collection: Collection?,
    termsCollectionId: String?,
    termsCollection: Collection?,
    words: WordsViewModel,
    collectionWords: WordsViewModel,
    lookupPage: LookupPageState,
    scrollToTop: ScrollToTopRequests,
    onMenu: () -> Unit,
    onTab: (MainTab) -> Unit,
    onSelectTab: (MainTab) -> Unit,
    onSettingsSection: (SettingsSection?) -> Unit,
    onSetup: () -> Unit,
    onCollectionId: (String?) -> Unit,
    onTermsFor: (String?) -> Unit,
    onEntryId: (String?) -> Unit,
    onSearch: (String) -> Unit,
    undo: UndoDeletions,
) {
    // Shared by the undo snackbar, collection actions and CollectionsScreen, so their messages
    // queue in one host.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    UndoDeletionsSnackbar(undo, snackbar)
    // The word list currently on screen, if any.
    val list = when {
        // Words wins; the collection's list only counts when a collection is open, which is only
        // on the Collections tab.
        tab == MainTab.Words -> words
        collectionId != null -> collectionWords
        else -> null
    }
    // A selection never outlives its list being shown.
    LaunchedEffect(list) {
        // Keyed on the shown list, so switching away from a list clears its selection and the
        // selection count cannot reappear later.
        if (list != words) words.clearSelection()
        if (list != collectionWords) collectionWords.clearSelection()
    }
    val openDictionarySettings = {
        onSettingsSection(SettingsSection.Dictionary)
        onTab(MainTab.Settings)
    }
    // In drawer mode the drawer shows attention per section instead, and on Settings the badge
    // would point at the screen already shown.
    val settingsBadge = !drawerMode && tab != MainTab.Settings && settingsNeedAttention()
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = when {
                            // With three words selected the title reads 3, whatever tab or
                            // collection is shown.
                            list != null && list.selection.isNotEmpty() -> list.selection.size.toString()
                            termsCollectionId != null -> termsCollection?.name.orEmpty()
                            collectionId != null -> collection?.name.orEmpty()
                            section != null -> stringResource(section.labelRes)
                            else -> stringResource(tab.labelRes)
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    when {
                        // Same priority as the title; with none of these and no drawer, no
                        // navigation icon is shown.
                        list != null && list.selection.isNotEmpty() ->
                            IconButton(onClick = { list.clearSelection() }) { GlyphIcon("×") }
                        termsCollectionId != null ->
                            IconButton(onClick = { onTermsFor(null) }) { GlyphIcon("‹") }
                        collectionId != null ->
                            IconButton(onClick = { onCollectionId(null) }) { GlyphIcon("‹") }
                        section != null ->
                            IconButton(onClick = { onSettingsSection(null) }) { GlyphIcon("‹") }
                        drawerMode -> IconButton(onClick = onMenu) { GlyphIcon("☰") }
                    }
                },
                actions = {
                    if (list != null && list.selection.isNotEmpty()) {
                        // The deletion runs in a coroutine and its result is offered to the undo
                        // queue, which raises the snackbar.
                        IconButton(onClick = {
                            scope.launch { undo.offer(list.deleteSelection()) }
                        }) { GlyphIcon("⌫") }
                    } else if (collection != null) {
                        // An open collection's kind, rename and delete menu, which also opens its
                        // terms; the terms view shows none.
                        if (termsCollectionId == null) {
                            // The lambda opens the terms view for this collection; messages go to
                            // the shared snackbar.
                            CollectionActions(collection, { scope.launch { snackbar.showSnackbar(it) } }, undo::offer) {
                                onTermsFor(collection.id)
                            }
                        }
                    } else if (!drawerMode && tab != MainTab.Settings) {
                        // Settings is reached here in bar mode, since the bottom bar has no
                        // Settings item.
                        IconButton(onClick = { onTab(MainTab.Settings) }) {
                            BadgedBox(badge = { if (settingsBadge) Badge() }) {
                                GlyphIcon("⚙")
                            }
                        }
                    }
                },
            )
        },
        bottomBar = {
            if (!drawerMode) {
                // Lists four tabs; Settings is left out of the bar.
                NavigationBar {
                    for (destination in listOf(
                        MainTab.Lookup,
                        MainTab.Words,
                        MainTab.Collections,
                        MainTab.Stats,
                    )) {
                        NavigationBarItem(
                            selected = destination == tab,
                            onClick = { onSelectTab(destination) },
                            icon = { GlyphIcon(destination.menuGlyph) },
                            label = { Text(stringResource(destination.labelRes)) },
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (tab == MainTab.Words && words.selection.isEmpty()) {
                // Shown on Words only when nothing is selected; it clears the lookup page and
                // switches to Lookup for a new lookup.
                FloatingActionButton(
                    onClick = {
                        lookupPage.clear(true)
                        onTab(MainTab.Lookup)
                    },
                    shape = CircleShape,
                ) {
                    GlyphIcon("+")
                }
            }
        },
    ) { padding ->
        val modifier = Modifier.padding(padding)
        // Each branch gets the scaffold padding so content clears the bars.
        when (tab) {
            MainTab.Lookup -> LookupScreen(
                state = lookupPage,
                scrollToTop = scrollToTop,
                onOpenDictionarySettings = openDictionarySettings,
                onSearch = onSearch,
                modifier = modifier,
            )
            MainTab.Words -> WordsScreen(
                viewModel = words,
                scrollToTop = scrollToTop,
                onOpenEntry = onEntryId,
                onDeleted = undo::offer,
                modifier = modifier,
            )
            // Receives the snackbar so it can post messages through the same host.
            MainTab.Collections -> CollectionsScreen(
                collectionId = collectionId,
                collectionWords = collectionWords,
                termsCollectionId = termsCollectionId,
                termsCollection = termsCollection,
                onOpenCollection = onCollectionId,
                onOpenEntry = onEntryId,
                onDeleted = undo::offer,
                snackbar = snackbar,
                modifier = modifier,
            )
            MainTab.Stats -> StatsScreen(
                onSearch = onSearch,
                modifier = modifier,
            )
            MainTab.Settings -> SettingsScreen(
                section = section,
                onSection = onSettingsSection,
                onSetup = onSetup,
                modifier = modifier,
            )
        }
    }
}

/**
 * Shows an undo snackbar for the pending deletion and reports to the queue whether undo was
 * pressed.
 */
@Composable
private fun UndoDeletionsSnackbar(undo: UndoDeletions, snackbar: SnackbarHostState) {
    val pending = undo.pending
    val undoLabel = stringResource(R.string.action_undo)
    LaunchedEffect(pending) {
        if (pending == null) return@LaunchedEffect
        // showSnackbar waits for any snackbar already showing, so dismissing it first shows the
        // undo offer at once.
        snackbar.currentSnackbarData?.dismiss()
        // Suspends until the snackbar times out, is dismissed or its action is tapped.
        val result = snackbar.showSnackbar(pending.message, undoLabel, duration = SnackbarDuration.Long)
        // If pending changes first, this coroutine is cancelled before reaching here and the
        // dispose below resolves it instead.
        undo.resolve(pending, result == SnackbarResult.ActionPerformed)
    }
    DisposableEffect(pending) {
        onDispose {
            // Runs when pending changes or this leaves composition, resolving the previous pending
            // deletion as not undone.
            pending?.let { undo.resolve(it, false) }
        }
    }
}

/**
 * Drawer content: the four main tabs, then every settings section with its summary, the setup tour
 * before About, and an optional feedback item.
 */
@Composable
fun NavigationMenu(
    tab: MainTab,
    section: SettingsSection?,
    onTab: (MainTab) -> Unit,
    onSection: (SettingsSection) -> Unit,
    onSetup: () -> Unit,
    onFeedback: (() -> Unit)?,
) {
    // Collected so section icons that depend on the theme mode update with it.
    val themeMode by LocalContext.current.app.settings.themeMode.collectAsStateWithLifecycle()
    ModalDrawerSheet {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = stringResource(R.string.app_name),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 16.dp),
            )
            // Same four destinations as the bottom bar, so both navigation styles reach the same
            // tabs.
            for (destination in listOf(
                MainTab.Lookup,
                MainTab.Words,
                MainTab.Collections,
                MainTab.Stats,
            )) {
                NavigationDrawerItem(
                    icon = { GlyphIcon(destination.menuGlyph) },
                    label = { Text(stringResource(destination.labelRes)) },
                    selected = destination == tab,
                    onClick = { onTab(destination) },
                    modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                )
            }
            HorizontalDivider(Modifier.padding(horizontal = 28.dp, vertical = 8.dp))
            Text(
                text = stringResource(R.string.tab_settings),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 16.dp),
            )
            // Entries are listed in enum declaration order.
            SettingsSection.entries.forEach { entry ->
                // The setup tour sits just above About.
                if (entry == SettingsSection.About) {
                    NavigationDrawerItem(
                        icon = { GlyphIcon("◊") },
                        label = { Text(stringResource(R.string.setup_open)) },
                        selected = false,
                        onClick = onSetup,
                        modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                    )
                }
                // The summary appears as the item badge; attention turns it to the error colour.
                val (summary, attention) = settingsSummary(entry)
                NavigationDrawerItem(
                    icon = { GlyphIcon(entry.menuGlyph(themeMode)) },
                    label = {
                        Text(stringResource(entry.labelRes))
                    },
                    badge = {
                        Text(
                            summary,
                            style = MaterialTheme.typography.labelSmall,
                            color = if (attention) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        )
                    },
                    selected = tab == MainTab.Settings && entry == section,
                    onClick = { onSection(entry) },
                    modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                )
            }
            // App-level action, not a section; absent when feedback can't be sent.
            onFeedback?.let { send ->
                NavigationDrawerItem(
                    icon = { GlyphIcon("◎") },
                    label = {
                        Text(
                            stringResource(R.string.feedback_send),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    selected = false,
                    onClick = send,
                    modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                )
            }
        }
    }
}

/**
 * Draws a text glyph as a 24dp icon, so icons need no drawable resources.
 */
@Composable
fun GlyphIcon(glyph: String) {
    Box(
        Modifier.size(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // lineHeight equal to fontSize keeps the glyph centred in the box instead of sitting on
        // the default line height.
        Text(
            text = glyph,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
            style = LocalTextStyle.current.copy(localeList = Japanese),
        )
    }
}
