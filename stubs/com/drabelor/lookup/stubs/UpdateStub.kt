package com.drabelor.lookup.stubs

import com.drabelor.lookup.account.ACCOUNT_API_URL
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.json.JSONObject

/**
 * Stand-in for the app's release downloads beside the account server (ACCOUNT_API_URL): serves the release APK
 * kept in stubs/update/release.apk (package com.drabelor.lookup, version 1.1.0, code 11, unsigned). No release
 * is offered until a run calls [offer], which makes the account stand-in's GET /v1/config name it, with the
 * file's real size and sha256.
 */
object UpdateStub {
    private val apk = File("stubs/update/release.apk")

    fun register(http: HttpServer) {
        http.createContext("/app/android/") { exchange ->
            if (exchange.requestURI.path == "/app/android/${apk.name}") {
                exchange.respond(200, apk.readBytes(), "application/vnd.android.package-archive")
            } else {
                exchange.respond(404, "")
            }
        }
    }

    /** Offers the APK as the newer release [versionName] with version code [code]. */
    fun offer(versionName: String = "1.1.0", code: Long = 11) {
        val bytes = apk.readBytes()
        AccountStub.release = JSONObject()
            .put("latest", versionName)
            .put("code", code)
            .put("url", "$ACCOUNT_API_URL/app/android/${apk.name}")
            .put("size", bytes.size)
            .put("sha256", sha256(bytes))
    }
}
