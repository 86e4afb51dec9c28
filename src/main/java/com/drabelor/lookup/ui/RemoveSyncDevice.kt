package com.drabelor.lookup.ui

import com.drabelor.lookup.sync.SyncDeviceStatus
import com.drabelor.lookup.sync.SyncService

/**
 * Removes a listed device from sync by its file id.
 */
internal suspend fun removeSyncDevice(
    service: SyncService,
    device: SyncDeviceStatus,
) {
    // The service receives only the device's file id, not the whole status.
    service.removeDevice(device.fileId)
}
