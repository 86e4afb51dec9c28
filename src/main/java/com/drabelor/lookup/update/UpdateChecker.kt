package com.drabelor.lookup.update

import java.io.IOException

class UpdateChecker(
  private val api: UpdateApi,
  private val currentVersionCode: Long = 10L,
  private val currentVersionName: String = "1.0.0",
) {

  @Throws(IOException::class)
  fun check(): AvailableUpdate? {
    val config = api.getConfig() ?: return null
    val release = config.release ?: return null
    // Only versionCode decides whether an update exists; versionName is not compared here.
    if (release.versionCode <= currentVersionCode) return null
    // mandatory compares version names against minVersion, independently of versionCode.
    return AvailableUpdate(
      versionName = release.versionName,
      versionCode = release.versionCode,
      url = release.url,
      sha256 = release.sha256,
      notes = release.notes,
      mandatory = compareVersions(config.minVersion, currentVersionName) > 0,
    )
  }
}
