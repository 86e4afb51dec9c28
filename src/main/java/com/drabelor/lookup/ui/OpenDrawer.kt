/*
 * Suspends until the given drawer opens, so callers need a coroutine.
 */
package com.drabelor.lookup.ui

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawer: DrawerState) {
    drawer.open()
}
