/*
 * A newer release to offer, flagged mandatory when the running version is below the server
 * minimum.
 */
package com.drabelor.lookup.update

data class AvailableUpdate(
  val versionName: String,
  val versionCode: Long,
  val url: String,
  val sha256: String,
  val notes: String?,
  val mandatory: Boolean,
)
