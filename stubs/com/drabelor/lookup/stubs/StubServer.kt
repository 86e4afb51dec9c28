package com.drabelor.lookup.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Stand-in for every outside host the app reaches, as one server on 127.0.0.1 (see README, "Stand-ins").
 * Each stood-in host is a class in this folder that adds its paths in [start]. Tests and the start command
 * start it and set the system property `lookup.server` to [url], through which the app reaches its fixed
 * hosts. The account stand-in reads pages with Debian's tesseract (`tesseract-ocr`, `tesseract-ocr-jpn`).
 */
class StubServer private constructor(private val http: HttpServer) : AutoCloseable {
    val url: String = "http://127.0.0.1:${http.address.port}"

    /** Points the app's fixed hosts at this server. */
    fun install(): StubServer = apply { System.setProperty("lookup.server", url) }

    override fun close() {
        System.clearProperty("lookup.server")
        http.stop(0)
    }

    companion object {
        /** Starts the server on 127.0.0.1 at [port]; 0 takes a free one. */
        fun start(port: Int = 0): StubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            http.executor = Executors.newCachedThreadPool()
            DictionaryStub.addTo(http)
            val server = StubServer(http)
            DriveStub().register(http)
            AccountStub.register(http)
            UpdateStub.register(http)
            EnginesStub().register(http)
            http.start()
            return server
        }
    }
}

/** The request body, read once. */
fun HttpExchange.body(): ByteArray = requestBody.use { it.readBytes() }

/** The query string's parameters, decoded. */
fun HttpExchange.query(): Map<String, String> = requestURI.rawQuery.orEmpty().split('&')
    .filter { it.isNotEmpty() }
    .associate {
        val (key, value) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

/** Answers with [status] and [body]. */
fun HttpExchange.respond(status: Int, body: ByteArray, type: String = "application/json; charset=utf-8") {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.use { it.write(body) }
}

fun HttpExchange.respond(status: Int, text: String, type: String = "application/json; charset=utf-8") =
    respond(status, text.toByteArray(), type)

/** The SHA-256 of [bytes] in lowercase hex, as the app's downloads pin it. */
fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
