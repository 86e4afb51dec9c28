package com.drabelor.lookup.ui

// Starts reading only when it was offered and nothing is being read yet.
internal fun LookupActivity.startReadingIfOffered(offered: Boolean) {
    // Any non-Idle state leaves the current reading running without restarting it.
    if (offered && reading == PageReading.Idle) startReading()
}
