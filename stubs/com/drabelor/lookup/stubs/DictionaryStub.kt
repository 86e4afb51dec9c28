package com.drabelor.lookup.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the dictionary downloads: the JMdict mirror (its manifest and files), EDRDG's JMdict
 * releases and the gloss-pack host. The JMdict file is stubs/dictionary/JMdict_e.xml, gzipped; the
 * manifest gives its real size and sha256. A gloss pack is made for the language the request names,
 * so it cannot match the size and sha256 the app pins for it.
 */
object DictionaryStub {
    private const val MIRROR = "https://files.notebook-mirror.example/dictionaries/jmdict/"
    private val names = setOf("JMdict_e.gz", "JMdict.gz")
    private val pack = Regex("/dictionaries/([^/]+)/([^/]+)/\\1\\.pack\\.json\\.gz")

    fun addTo(http: HttpServer) {
        val jmdict = gzip(File("stubs/dictionary/JMdict_e.xml").readBytes())
        http.createContext("/pub/Nihongo/") { exchange -> file(exchange, jmdict) }
        http.createContext("/dictionaries/") { exchange ->
            val path = exchange.requestURI.path
            val today = LocalDate.now(ZoneOffset.UTC).toString()
            val match = pack.matchEntire(path)
            when {
                path == "/dictionaries/jmdict/latest.json" -> exchange.respond(200, JSONObject()
                    .put("date", today)
                    .put("files", JSONObject().apply {
                        for (name in names) put(name, JSONObject()
                            .put("url", "$MIRROR$today/$name")
                            .put("size", jmdict.size)
                            .put("sha256", sha256(jmdict)))
                    }).toString())
                path.startsWith("/dictionaries/jmdict/") -> file(exchange, jmdict)
                match != null -> exchange.respond(200, gzip(JSONObject()
                    .put("language", match.groupValues[1])
                    .put("version", match.groupValues[2])
                    .put("source", "stand-in")
                    .put("reviewed", JSONArray())
                    .put("entries", JSONObject())
                    .toString().toByteArray()), "application/gzip")
                else -> exchange.respond(404, "")
            }
        }
    }

    /** A JMdict release by its file name, else 404. */
    private fun file(exchange: HttpExchange, jmdict: ByteArray) =
        if (exchange.requestURI.path.substringAfterLast('/') in names) exchange.respond(200, jmdict, "application/gzip")
        else exchange.respond(404, "")

    private fun gzip(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
}
