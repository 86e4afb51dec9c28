/*
 * Builds the main screen's top bar by picking one of three bars in a fixed order: a terms bar, a
 * words selection bar, or the main bar with title, navigation and actions. All state arrives
 * through constructor values, which Content only reads. Changes go back out through callbacks such
 * as onTerms, onTab and onSettingsSection. Snackbar messages launch on the given scope, and undo
 * goes to undoDeletions.restore.
 */
package com.drabelor.lookup.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.Collection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainScaffoldContent(
    private val termsCollectionId: String?,
    private val list: WordsViewModel?,
    private val scope: CoroutineScope,
    private val undoDeletions: UndoDeletions,
    private val termsCollection: Collection?,
    private val onTerms: (String?) -> Unit,
    private val snackbar: SnackbarHostState,
    private val collectionId: String?,
    private val collection: Collection?,
    private val section: SettingsSection?,
    private val tab: MainTab,
    private val onCollection: (String) -> Unit,
    private val drawerMode: Boolean,
    private val onSettingsSection: (SettingsSection?) -> Unit,
    private val onOpenMenu: () -> Unit,
    private val onTab: (MainTab) -> Unit,
    private val settingsProblem: Boolean
) {
    @Composable
    fun Content() {
        // Checked first, so while a terms collection id is set, any active word selection does not
        // get its selection bar.
        if (termsCollectionId != null) {
            TopAppBar(
                title = { TermsTitle(termsCollection) },
                navigationIcon = { TermsBack(onTerms) }
            )
        } else if (list != null && list.selection.isNotEmpty()) {
            // showSnackbar suspends, so the message callback launches it in scope instead of
            // calling it directly.
            WordsSelectionBar(
                list,
                { msg -> scope.launch { snackbar.showSnackbar(msg) } },
                undoDeletions::restore
            )
        } else {
            TopAppBar(
                title = { MainTitle(collectionId, collection, section, tab) },
                navigationIcon = {
                    MainNavigation(collectionId, onCollection, drawerMode, section, onSettingsSection, onOpenMenu)
                },
                actions = {
                    if (collection != null && collectionId != null) {
                        // Both collection and collectionId must be non-null; if either is null,
                        // these actions are hidden. The terms callback passes collection.id, not
                        // collectionId.
                        CollectionActions(
                            collection,
                            { msg -> scope.launch { snackbar.showSnackbar(msg) } },
                            undoDeletions::restore,
                            { onTerms(collection.id) }
                        )
                    }
                    if (!drawerMode && collectionId == null && tab != MainTab.Settings) {
                        // Shown only outside drawer mode, with no collection open, and when not
                        // already on the Settings tab. The click clears the section before
                        // switching tabs, so Settings is entered with no section selected.
                        IconButton(
                            onClick = { onSettingsSection(null); onTab(MainTab.Settings) }
                        ) {
                            // The badge and the icon's description both follow settingsProblem, so
                            // the warning is also announced to accessibility services.
                            BadgedBox(badge = { if (settingsProblem) Badge() }) {
                                Icon(
                                    Icons.Filled.Settings,
                                    stringResource(if (settingsProblem) R.string.settings_attention else R.string.tab_settings)
                                )
                            }
                        }
                    }
                }
            )
        }
    }

    @Composable
    private fun TabIcon(item: MainTab) {
        // Only Lookup uses a vector icon. Every tab not listed, Settings included, falls to the
        // else glyph.
        when (item) {
            MainTab.Lookup -> Icon(Icons.Filled.Search, null)
            MainTab.Words -> GlyphIcon("語")
            MainTab.Collections -> GlyphIcon("集")
            else -> GlyphIcon("計")
        }
    }

}
