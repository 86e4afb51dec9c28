package com.drabelor.lookup.update

/** Where the update flow stands: UpdateManager.state holds it, the About section and the dialog show it. */
sealed interface UpdateState {
    data object Idle : UpdateState

    data object Checking : UpdateState

    data object UpToDate : UpdateState

    data class Available(val update: AvailableUpdate) : UpdateState

    data class Downloading(val update: AvailableUpdate) : UpdateState

    data class Installing(val update: AvailableUpdate) : UpdateState

    /** Downloaded and verified, waiting for the permission to install packages. */
    data class NeedsPermission(val update: AvailableUpdate) : UpdateState

    /** [update] is null when the check itself failed, else the download or install can be retried. */
    data class Failed(val update: AvailableUpdate?, val message: String) : UpdateState
}
