package com.drabelor.lookup.ui

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.drabelor.lookup.app
import com.drabelor.lookup.ui.theme.NotebookTheme
import com.drabelor.lookup.update.UpdateState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private var tab: MainTab by mutableStateOf(MainTab.Lookup)
    private var settingsSection: SettingsSection? by mutableStateOf(null)
    private var showSetup by mutableStateOf(false)

    // Search text handed over via EXTRA_SEARCH, consumed by the main screen.
    private var pendingSearch: String? by mutableStateOf(null)
    private var pendingLookup by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Restored state wins over the launch intent.
        tab = tabNamed(savedInstanceState?.getString(STATE_TAB))
            ?: tabNamed(intent?.getStringExtra(EXTRA_TAB))
            ?: MainTab.Lookup
        // Restored state wins even when it holds no section, so a recreation never falls back to
        // the intent's section.
        settingsSection = sectionNamed(
            if (savedInstanceState != null) savedInstanceState.getString(STATE_SETTINGS_SECTION)
            else intent?.getStringExtra(EXTRA_SETTINGS_SECTION)
        )
        // Only on a fresh start, so a recreation does not replay the search.
        if (savedInstanceState == null) {
            pendingSearch = intent?.getStringExtra(EXTRA_SEARCH)
        }
        // Setup shows until it is done, unless the launch asks for a specific tab.
        showSetup =
            when {
                savedInstanceState != null -> savedInstanceState.getBoolean(STATE_SETUP)
                // Setup is not done, so it shows unless the launch names a tab with EXTRA_TAB,
                // even an unknown one.
                !app.settings.setupDone.value -> intent?.hasExtra(EXTRA_TAB) != true
                else -> false
            }
        // This must run after showSetup is set, because it checks showSetup and so never forces
        // Lookup while setup is showing.
        if (savedInstanceState == null) lookUpIfLaunched(intent)

        // Show a notice for sync merges while the Activity is started.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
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
                SideEffect { window.setBackgroundDrawable(ColorDrawable(background.toArgb())) }
                // Null when no update manager exists.
                val updates = app.updates
                // Idle fallback when there is no update manager.
                val idle = remember { MutableStateFlow<UpdateState>(UpdateState.Idle) }
                // remember keeps the same idle flow across recompositions, so the collection is
                // not restarted.
                val state = updates?.state ?: idle
                val update by state.collectAsStateWithLifecycle()
                if (showSetup) {
                    // Setup is finished first, so Settings shows instead of setup.
                    SetupScreen(onFinish = ::finishSetup, onOpenSettings = {
                        finishSetup()
                        settingsSection = SettingsSection.Dictionary
                        openTab(MainTab.Settings)
                    })
                } else {
                    MainScreen(
                        tab = tab,
                        onTab = ::openTab,
                        settingsSection = settingsSection,
                        onSettingsSection = { settingsSection = it },
                        onReopenSetup = { showSetup = true },
                        pendingSearch = pendingSearch,
                        onPendingSearchConsumed = { pendingSearch = null },
                        pendingLookup = pendingLookup,
                        onPendingLookupConsumed = { pendingLookup = false },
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
        // Later reads of intent then see this launch rather than the first one.
        setIntent(intent)
        // A running Activity receives new launches here instead of in onCreate.
        tabNamed(intent.getStringExtra(EXTRA_TAB))?.let { tab ->
            showSetup = false
            openTab(tab)
            // The section changes only for the Settings tab. Other tabs leave the last section in
            // place, and an unknown name clears it.
            if (tab == MainTab.Settings)
                settingsSection = sectionNamed(intent.getStringExtra(EXTRA_SETTINGS_SECTION))
        }
        // Only a non-null search replaces the pending one, so a launch without EXTRA_SEARCH keeps
        // a search not yet consumed.
        intent.getStringExtra(EXTRA_SEARCH)?.let { pendingSearch = it }
        // It runs after showSetup may have been cleared above, so a launch naming a tab during
        // setup can still trigger a lookup.
        lookUpIfLaunched(intent) // a fresh launch may land while one is running
    }

    // A plain launcher start (not from recents, not during setup) opens Lookup
    // ready for a new lookup.
    private fun lookUpIfLaunched(intent: Intent?) {
        if (
            intent?.action == Intent.ACTION_MAIN &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
            intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY == 0 &&
            !showSetup
        ) {
            openTab(MainTab.Lookup)
            pendingLookup = true
        }
    }

    private fun finishSetup() {
        app.settings.setSetupDone()
        showSetup = false
    }

    private fun openTab(next: MainTab) {
        // This counts the feature only when switching into Stats, not when Stats is selected
        // again.
        if (next == MainTab.Stats && tab != MainTab.Stats) app.usage.counters.feature("stats")
        tab = next
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_TAB, tab.name)
        outState.putString(STATE_SETTINGS_SECTION, settingsSection?.name)
        outState.putBoolean(STATE_SETUP, showSetup)
    }

    companion object {
        const val EXTRA_SEARCH = "com.drabelor.lookup.SEARCH"
        const val EXTRA_TAB = "com.drabelor.lookup.TAB"

        // Paired with EXTRA_TAB to pick the section the Settings tab shows.
        const val EXTRA_SETTINGS_SECTION = "com.drabelor.lookup.SETTINGS_SECTION"

        private const val STATE_TAB = "tab"
        private const val STATE_SETTINGS_SECTION = "settings_section"
        private const val STATE_SETUP = "setup"
        /**
         * A null or unknown name gives null, so callers fall through to their defaults, for
         * example a stale saved tab name becomes Lookup.
         */
        private fun tabNamed(name: String?) = MainTab.entries.firstOrNull { it.name == name }
        private fun sectionNamed(name: String?) = SettingsSection.entries.firstOrNull { it.name == name }
    }
}
