/*
 * Outcome of an install attempt: installed, cancelled, or failed with a message.
 */
package com.drabelor.lookup.dictionary

sealed interface InstallResult {
    data object Installed : InstallResult

    data object Cancelled : InstallResult

    data class Failed(
        val message: String,
    ) : InstallResult
}
