/*
 * Wraps showTab as a plain function object. The constructor fixes the current tab, the scroll
 * requests, the tab callback and both states, so each call supplies only the chosen tab.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.MutableState

private class TabSelectionHandler(
    private val tab: MainTab,
    private val scrollToTop: ScrollToTopRequests,
    private val onTab: (MainTab) -> Unit,
    private val openCollectionIdState: MutableState<String?>,
    private val termsForState: MutableState<String?>,
) : (MainTab) -> Unit {
    override fun invoke(selectedTab: MainTab) {
        showTab(tab, scrollToTop, onTab, openCollectionIdState, termsForState, selectedTab)
    }
}
