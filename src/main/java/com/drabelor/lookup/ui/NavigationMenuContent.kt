/*
 * Builds the navigation menu as a composable function object whose menu actions each do their work
 * and then close the drawer. The constructor fixes the current tab and section, the two nullable
 * states, the scroll requests, the callbacks, and the drawer with its scope. invoke wraps each
 * callback in a remembered lambda keyed on what it captures, then passes the wrappers to
 * NavigationMenu.
 */
package com.drabelor.lookup.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class NavigationMenuContent(
    private val tab: MainTab,
    private val section: SettingsSection,
    private val openCollectionIdState: MutableState<String?>,
    private val termsForState: MutableState<String?>,
    private val scrollToTop: ScrollToTopRequests,
    private val onTab: (MainTab) -> Unit,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
    private val onSettingsSection: (SettingsSection) -> Unit,
    private val onSetup: () -> Unit,
    private val sendFeedback: (() -> Unit)?,
) : @Composable () -> Unit {
        @Composable
        override fun invoke() {
            // Every value the lambda captures is in the key list, so it is rebuilt when any of
            // them changes. showTab receives both the current tab and the one just chosen.
            val onTabSelected = remember<(MainTab) -> Unit>(
                openCollectionIdState,
                termsForState,
                tab,
                scrollToTop,
                onTab,
                scope,
                drawer,
            ) {
                { selectedTab: MainTab ->
                    showTab(
                        tab = tab,
                        scrollToTop = scrollToTop,
                        onTab = onTab,
                        openCollectionIdState = openCollectionIdState,
                        termsForState = termsForState,
                        selectedTab = selectedTab,
                    )
                    // drawer.close suspends, so it runs in a launched coroutine and the click
                    // handler returns at once.
                    scope.launch {
                        drawer.close()
                    }
                }
            }
            val onSettingsSectionSelected = remember<(SettingsSection) -> Unit>(
                onSettingsSection,
                onTab,
                scope,
                drawer,
            ) {
                { selectedSection: SettingsSection ->
                    onSettingsSection(selectedSection)
                    // Choosing a section also switches to the Settings tab, after the section has
                    // been set.
                    onTab(MainTab.Settings)
                    scope.launch {
                        drawer.close()
                    }
                }
            }
            val onSetupAction = remember<() -> Unit>(onSetup, scope, drawer) {
                {
                    onSetup()
                    scope.launch {
                        drawer.close()
                    }
                }
            }
            // This is null when no feedback callback is given, and that null is passed on to
            // NavigationMenu. Unlike the other actions, it launches the drawer close first, so the
            // callback may run while the drawer is still closing.
            val sendFeedbackAction = sendFeedback?.let { sendFeedbackAction ->
                remember<() -> Unit>(scope, drawer, sendFeedbackAction) {
                    {
                        scope.launch {
                            drawer.close()
                        }
                        sendFeedbackAction()
                    }
                }
            }
            NavigationMenu(
                tab = tab,
                section = section,
                onTab = onTabSelected,
                onSettingsSection = onSettingsSectionSelected,
                onSetup = onSetupAction,
                onSendFeedback = sendFeedbackAction,
            )
        }
    }
