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

/**
 * Orders version names such as "1.2.3" and "1.2.3-beta.1" the semver way: the numbers part by part (a missing
 * part counts as 0), then a pre-release below its release, pre-releases by their dot-separated identifiers.
 * Negative when [a] is older than [b], 0 when equal, positive when newer.
 */
fun compareVersions(a: String, b: String): Int {
  val (coreA, preA) = a.trim().split('-', limit = 2).let { it[0] to it.getOrNull(1) }
  val (coreB, preB) = b.trim().split('-', limit = 2).let { it[0] to it.getOrNull(1) }
  val numbersA = coreA.split('.').map { it.toLongOrNull() ?: 0L }
  val numbersB = coreB.split('.').map { it.toLongOrNull() ?: 0L }
  for (i in 0 until maxOf(numbersA.size, numbersB.size)) {
    val order = numbersA.getOrElse(i) { 0L }.compareTo(numbersB.getOrElse(i) { 0L })
    if (order != 0) return order
  }
  if (preA == null || preB == null) return (if (preA == null) 1 else 0) - (if (preB == null) 1 else 0)
  val partsA = preA.split('.')
  val partsB = preB.split('.')
  for (i in 0 until minOf(partsA.size, partsB.size)) {
    val x = partsA[i].toLongOrNull()
    val y = partsB[i].toLongOrNull()
    // Numeric identifiers compare as numbers and sort before alphanumeric ones.
    val order = when {
      x != null && y != null -> x.compareTo(y)
      x != null -> -1
      y != null -> 1
      else -> partsA[i].compareTo(partsB[i])
    }
    if (order != 0) return order
  }
  return partsA.size.compareTo(partsB.size)
}
