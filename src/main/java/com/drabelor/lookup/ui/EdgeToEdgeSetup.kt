/*
 * Turns on edge-to-edge drawing for a LookupActivity, with dark styles on transparent scrims when
 * paged and the library defaults otherwise.
 */
package com.drabelor.lookup.ui

import android.graphics.Color
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge

internal fun LookupActivity.enableEdgeToEdge(paged: Boolean) {
    if (paged) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
    } else {
        // This no-argument call reaches the androidx overload, not this function, because paged
        // has no default.
        enableEdgeToEdge()
    }
}
