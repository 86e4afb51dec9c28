/*
 * Closes the given drawer, suspending until its close animation finishes.
 */
package com.drabelor.lookup.ui

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerFromScrim(drawer: DrawerState) {
    drawer.close()
}
