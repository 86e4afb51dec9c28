/*
 * Chooses the main screen body for the selected tab and wraps it in a box padded by the given
 * insets, passing callbacks and view models down to each screen. Navigation requests from Lookup
 * and actions from Stats become tab changes here. For a Settings target, the settings section is
 * set before the tab changes. The Collections tab picks one of three screens depending on which
 * ids and collection are present.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.drabelor.lookup.notebook.Collection

@Composable
private fun MainContent(
    padding: PaddingValues,
    tab: MainTab,
    lookupPage: LookupPageState,
    onSettingsSection: (SettingsSection) -> Unit,
    onTab: (MainTab) -> Unit,
    onSearchWords: (String) -> Unit,
    scrollToTop: ScrollToTopRequests,
    undoDeletions: UndoDeletions,
    onOpenSettings: () -> Unit,
    onOpenEntry: (String) -> Unit,
    words: WordsViewModel,
    termsCollectionId: String?,
    termsCollection: Collection?,
    snackbar: SnackbarHostState,
    collectionId: String?,
    collectionWords: WordsViewModel,
    onCollection: (String?) -> Unit,
    section: SettingsSection,
    onSetup: () -> Unit,
) {
    // Consuming the padding as window insets stops child screens from applying the same insets a
    // second time.
    Box(
        Modifier
            .padding(padding)
            .consumeWindowInsets(padding),
        contentAlignment = Alignment.TopStart,
    ) {
        when (tab) {
            MainTab.Lookup -> LookupScreen(
                lookupPage,
                onNavigate = { page, pageSection ->
                    if (page == MainTab.Settings) {
                        // The section is set before the tab switch, so SettingsScreen receives the
                        // requested section when it appears.
                        onSettingsSection(pageSection)
                    }
                    onTab(page)
                },
                onSearchWords,
                scrollToTop,
                undoDeletions,
            )
            MainTab.Words -> WordsScreen(
                onOpenSettings,
                onOpenEntry,
                words,
                terminalContentPadding = 88.dp,
                scrollToTop = scrollToTop,
            )
            MainTab.Collections -> {
                // The terms screen is shown only when both the id and the collection are non-null.
                // An id with a null collection falls through to the checks below.
                if (termsCollectionId != null && termsCollection != null) {
                    CollectionTermsScreen(termsCollection, snackbar)
                } else {
                    // A non-null collection id shows that collection's words with
                    // canChangeCollection enabled. Without an id, the list of collections is
                    // shown.
                    if (collectionId != null) {
                        WordsScreen(
                            onOpenSettings,
                            onOpenEntry,
                            collectionWords,
                            canChangeCollection = true,
                        )
                    } else {
                        CollectionsScreen(onCollection)
                    }
                }
            }
            // Choosing a collection in Stats filters the shared words view model and switches to
            // Words, not Collections. The lookup action clears the page but keeps its resolution
            // before switching tabs.
            MainTab.Stats -> StatsScreen(
                onCollection = { name ->
                    words.showCollection(name)
                    onTab(MainTab.Words)
                },
                onLookup = {
                    lookupPage.clear(preserveResolution = true)
                    onTab(MainTab.Lookup)
                },
            )
            // Settings gets the current section and the same setter, so it can change sections
            // itself.
            MainTab.Settings -> SettingsScreen(section, onSettingsSection, onSetup)
        }
    }
}
