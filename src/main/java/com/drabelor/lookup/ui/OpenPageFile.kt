/*
 * Passes the uri and the application context to preparePage and returns its nullable File.
 */
package com.drabelor.lookup.ui

import android.net.Uri

import java.io.File

internal fun LookupActivity.openPageFile(uri: Uri): File? =
    preparePage(applicationContext, uri)
