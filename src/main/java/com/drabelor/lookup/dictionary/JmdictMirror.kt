/*
 * Decides whether a mirror manifest can be used for a JMdict download, and names the upstream file
 * for either the English-only or the full dictionary. Any parse failure, missing key or bad date
 * inside runCatching also yields null.
 */
package com.drabelor.lookup.dictionary

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

internal const val JMDICT_MIRROR_MANIFEST_URL = "https://files.notebook-mirror.example/dictionaries/jmdict/latest.json"

internal const val JMDICT_MIRROR_MAX_AGE_DAYS = 35L

private const val MIRROR_HOST = "https://files.notebook-mirror.example/"

internal fun jmdictFileName(englishOnly: Boolean): String = if (englishOnly) "JMdict_e.gz" else "JMdict.gz"

internal fun jmdictSourceUrl(englishOnly: Boolean): String =
    "https://www.edrdg.org/pub/Nihongo/${jmdictFileName(englishOnly)}"

/**
 * The size and checksum a mirrored file promises, or null when the manifest cannot be trusted.
 */
internal fun mirroredFile(manifest: String, fileName: String, today: LocalDate): MirroredFile? = runCatching {
    val json = JSONObject(manifest)
    val age = ChronoUnit.DAYS.between(LocalDate.parse(json.getString("date")), today)
    // The manifest is accepted from one day ahead of today up to the maximum age, so a manifest
    // dated 36 days ago gives an age of 36 and yields null.
    if (age !in -1..JMDICT_MIRROR_MAX_AGE_DAYS) return null
    val file = json.getJSONObject("files").optJSONObject(fileName) ?: return null
    val url = file.getString("url")
    val size = file.getLong("size")
    // Lowercasing first lets an uppercase hex digest pass the 64-character check below.
    val sha256 = file.getString("sha256").lowercase()
    if (!url.startsWith(MIRROR_HOST) || size <= 0) return null
    if (!sha256.matches(Regex("[0-9a-f]{64}"))) return null
    MirroredFile(url = url, size = size, sha256 = sha256)
}.getOrNull()
