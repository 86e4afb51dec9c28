/*
 * Closes the given drawer and suspends until it has fully closed.
 */
package com.drabelor.lookup.ui

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerFromTab(drawer: DrawerState) {
    drawer.close()
}
