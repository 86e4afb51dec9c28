package com.drabelor.lookup.ui

import com.drabelor.lookup.sync.SyncService

/**
 * Toggles the screenshots setting of sync.
 */
internal fun screenshotsSetter(service: SyncService): (Boolean) -> Unit = service::setScreenshots
