package com.drabelor.lookup.ui

/**
 * An action that does nothing.
 */
internal fun signInToSyncAction(): suspend () -> Unit = {}
