package com.drabelor.lookup.billing

import android.app.Activity

/** Opens a hosted checkout page. */
interface CheckoutLauncher {
    /** Returns whether a handler accepted the page. */
    suspend fun open(activity: Activity, url: String): Boolean
}
