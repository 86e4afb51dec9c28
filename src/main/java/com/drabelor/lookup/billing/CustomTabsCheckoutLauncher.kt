package com.drabelor.lookup.billing

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the page in a Chrome Custom Tab.
 *
 * If no activity handles the Custom Tab, a plain view intent is tried as a
 * second resort.
 */
class CustomTabsCheckoutLauncher(private val context: Context) : CheckoutLauncher {

    /**
     * Runs on the main thread, whichever dispatcher the caller uses, so activities are always
     * started from it.
     */
    override suspend fun open(activity: Activity, url: String): Boolean =
        withContext(Dispatchers.Main) {
            try {
                CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .build()
                    .launchUrl(activity, Uri.parse(url))
                true
            } catch (e: ActivityNotFoundException) {
                // No handler took the Custom Tab, so any app that views the URL is tried instead.
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    true
                } catch (e: ActivityNotFoundException) {
                    // Nothing can open the URL, so the caller gets false rather than an exception.
                    false
                }
            }
        }
}
