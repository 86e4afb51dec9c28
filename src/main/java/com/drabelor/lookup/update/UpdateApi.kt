/*
 * Fetches the server config over the injected HttpTransport and turns it into a RemoteConfig,
 * returning null on a non-2xx status or an unparseable body. The minimum version falls back to
 * "0.0.0" when it is absent or empty, and the release is kept only if every one of its fields
 * passes its check.
 */
package com.drabelor.lookup.update

import com.drabelor.lookup.hosted
import com.drabelor.lookup.translation.HttpRequest
import com.drabelor.lookup.translation.HttpTransport
import java.io.IOException
import org.json.JSONObject

class UpdateApi(
  private val baseUrl: String,
  private val client: String,
  private val transport: HttpTransport,
) {

  @Throws(IOException::class)
  fun getConfig(): RemoteConfig? {
    val response = transport.send(
      HttpRequest(
        url = hosted("$baseUrl/v1/config"),
        method = "GET",
        headers = mapOf("X-Client" to client),
      ),
    )
    if (response.status !in 200..299) return null
    val json = runCatching { JSONObject(response.body) }.getOrNull() ?: return null
    val minVersion = json.optJSONObject("minVersion")?.optString("android")
      ?.takeIf { it.isNotEmpty() } ?: "0.0.0"
    val release = json.optJSONObject("app")?.optJSONObject("android")?.let { toRelease(it) }
    return RemoteConfig(minVersion, release)
  }

  private fun toRelease(json: JSONObject): RemoteRelease? {
    val versionName = json.optString("latest").takeIf { VERSION.matches(it) } ?: return null
    val versionCode = json.optLong("code", -1).takeIf { it > 0 } ?: return null
    val url = json.optString("url").takeIf { it.startsWith("https://") } ?: return null
    val sha256 = json.optString("sha256").takeIf { SHA256.matches(it) } ?: return null
    // Blank notes become null, and longer notes are cut to 500 characters.
    return RemoteRelease(
      versionName = versionName,
      versionCode = versionCode,
      url = url,
      sha256 = sha256,
      notes = json.optString("notes").takeIf { it.isNotBlank() }?.take(500),
    )
  }

  companion object {
    private val VERSION = Regex(
      """^\d{1,5}\.\d{1,5}\.\d{1,5}(-[0-9A-Za-z.-]{1,32})?$""",
    )

    private val SHA256 = Regex("^[0-9a-f]{64}\$")
  }
}
