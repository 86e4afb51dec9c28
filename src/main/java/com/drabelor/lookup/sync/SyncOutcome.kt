package com.drabelor.lookup.sync

/** One sync pass's result. */
data class SyncOutcome(
    val ok: Boolean,
    // Devices consumed: downloaded and merged this run.
    val merged: List<MergedDevice>,
    // Whether this device's cloud file was rewritten this run.
    val uploaded: Boolean,
    // Screenshot files uploaded this run; 0 when none were new.
    val screenshotsUploaded: Int = 0,
    val error: Exception? = null,
)
