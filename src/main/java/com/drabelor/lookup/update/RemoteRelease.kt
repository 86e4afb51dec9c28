/*
 * Release fields that passed UpdateApi's checks on the server's app.android object.
 */
package com.drabelor.lookup.update

data class RemoteRelease(
  val versionName: String,
  val versionCode: Long,
  val url: String,
  val sha256: String,
  val notes: String?,
)
