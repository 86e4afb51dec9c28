/*
 * Serves Drive v3 requests from in-memory files kept per account, all under one lock. The bearer
 * token picks the account, and the path with the method (or X-HTTP-Method-Override) picks list,
 * download, metadata, delete or multipart upload.
 */
package com.drabelor.lookup.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for Google Drive v3's appData space (www.googleapis.com/drive/v3 and /upload/drive/v3):
 * files list (by name), get with alt=media, multipart create and patch with appProperties, delete,
 * and about with the user and the storage quota, kept in memory per account. The bearer token
 * names the account ([token]); any other token is refused with 401, as Drive refuses a dead one.
 */
class DriveStub {
    private class File(
        val id: String,
        var name: String,
        var mimeType: String,
        var appProperties: Map<String, String>,
        var content: ByteArray,
        var version: Long,
        var modifiedTime: String,
    )

    /** Each account's files by id, in the order they were made. */
    private val accounts = mutableMapOf<String, LinkedHashMap<String, File>>()
    /**
     * This one counter is shared by every file and account, where Drive keeps a version for each
     * file.
     */
    private var versions = 0L

    fun register(http: HttpServer) {
        http.createContext("/drive/v3/", ::handle)
        http.createContext("/upload/drive/v3/", ::handle)
    }

    private fun handle(exchange: HttpExchange) = synchronized(this) { serve(exchange) }

    private fun serve(exchange: HttpExchange) {
        val email = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?.takeIf { it.startsWith(TOKEN_PREFIX) }?.removePrefix(TOKEN_PREFIX)
            ?: return exchange.error(401, "authError", "Invalid Credentials")
        val files = accounts.getOrPut(email) { linkedMapOf() }
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
        val path = exchange.requestURI.path
        val id = path.substringAfter("/files/", "").ifEmpty { null }
        val file = id?.let { files[it] ?: return exchange.error(404, "notFound", "File not found: $it.") }
        when {
            path == "/drive/v3/about" -> exchange.respond(200, JSONObject()
                .put("user", JSONObject().put("emailAddress", email).put("permissionId", email.hashCode().toUInt().toString()))
                .put("storageQuota", JSONObject().put("limit", LIMIT.toString()).put("usage", files.usage().toString())
                    .put("usageInDriveTrash", "0")).toString())
            path == "/drive/v3/files" && method == "GET" -> list(exchange, files)
            path.startsWith("/drive/v3/files/") && method == "GET" && exchange.query()["alt"] == "media" ->
                exchange.respond(200, file!!.content, file.mimeType)
            path.startsWith("/drive/v3/files/") && method == "GET" -> exchange.respond(200, file!!.json().toString())
            path.startsWith("/drive/v3/files/") && method == "DELETE" -> {
                files.remove(id)
                exchange.respond(204, ByteArray(0))
            }
            // Only multipart uploads on the upload path are handled here, so a metadata-only PATCH
            // or create on /drive/v3/files, which Drive accepts, gets 404 in this stub.
            path.startsWith("/upload/drive/v3/files") && (method == "POST" || method == "PATCH") -> upload(exchange, files, file)
            else -> exchange.error(404, "notFound", "No such method: $method $path.")
        }
    }

    private fun list(exchange: HttpExchange, files: Map<String, File>) {
        val query = exchange.query()
        val q = query["q"]
        // Only a whole query of the form name = '…' is understood, and any other q that Drive's
        // query language would accept is answered with 400 here.
        val name = q?.let { Regex("""name = '((?:[^'\\]|\\.)*)'""").matchEntire(it.trim()) }
            ?.groupValues?.get(1)?.replace(Regex("""\\(.)"""), "$1")
        if (q != null && name == null) return exchange.error(400, "invalid", "Invalid Value: q")
        if (query["spaces"] != "appDataFolder") return exchange.error(403, "insufficientScopes", "Only appDataFolder is open to this app.")
        val matching = files.values.filter { name == null || it.name == name }
        // The page token here is a plain offset into the matches, unlike Drive's opaque tokens.
        val from = query["pageToken"]?.toIntOrNull() ?: 0
        val size = (query["pageSize"]?.toIntOrNull() ?: 100).coerceIn(1, 1000)
        val page = matching.drop(from).take(size)
        val answer = JSONObject().put("files", JSONArray(page.map { it.json() }))
        if (from + size < matching.size) answer.put("nextPageToken", (from + size).toString())
        exchange.respond(200, answer.toString())
    }

    /** Multipart create (POST) or patch of [file]: a JSON metadata part, then the content part. */
    private fun upload(exchange: HttpExchange, files: MutableMap<String, File>, file: File?) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.trim('"')?.ifEmpty { null } ?: return exchange.error(400, "badContent", "Expected multipart/related.")
        val parts = String(exchange.body(), Charsets.ISO_8859_1).split("--$boundary")
            .drop(1).dropLast(1).map { it.removePrefix("\r\n").removeSuffix("\r\n").split("\r\n\r\n", limit = 2) }
        if (parts.size != 2 || parts.any { it.size != 2 }) return exchange.error(400, "badContent", "Expected two parts.")
        val meta = JSONObject(String(parts[0][1].toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
        val content = parts[1][1].toByteArray(Charsets.ISO_8859_1)
        if (file == null && meta.optJSONArray("parents")?.toString() != "[\"appDataFolder\"]") {
            return exchange.error(403, "insufficientScopes", "Files go into appDataFolder.")
        }
        if (files.usage() - (file?.content?.size ?: 0) + content.size > LIMIT) {
            return exchange.error(403, "storageQuotaExceeded", "The user's Drive storage quota has been exceeded.")
        }
        val props = meta.optJSONObject("appProperties")
        val changed = props?.keys()?.asSequence()?.associateWith { props.opt(it) }.orEmpty()
        val target = file ?: File(UUID.randomUUID().toString(), "", "", emptyMap(), content, 0, "").also { files[it.id] = it }
        target.name = meta.optString("name", target.name)
        target.mimeType = meta.optString("mimeType", target.mimeType.ifEmpty { "application/octet-stream" })
        // appProperties merge as Drive merges them: a null value removes the key.
        target.appProperties = (target.appProperties + changed.mapValues { it.value.toString() })
            .filterKeys { changed[it] != JSONObject.NULL }
        target.content = content
        target.version = ++versions
        target.modifiedTime = Instant.now().toString()
        exchange.respond(200, target.json().toString())
    }

    private fun File.json() = JSONObject()
        .put("id", id).put("name", name).put("mimeType", mimeType)
        .put("version", version.toString()).put("size", content.size.toString())
        .put("modifiedTime", modifiedTime)
        .put("md5Checksum", MessageDigest.getInstance("MD5").digest(content).joinToString("") { "%02x".format(it) })
        .put("appProperties", JSONObject(appProperties))

    private fun Map<String, File>.usage(): Long = values.sumOf { it.content.size.toLong() }

    private fun HttpExchange.error(status: Int, reason: String, message: String) = respond(status, JSONObject().put("error",
        JSONObject().put("code", status).put("message", message)
            .put("errors", JSONArray().put(JSONObject().put("reason", reason).put("message", message)))).toString())

    companion object {
        private const val TOKEN_PREFIX = "drive-stub:"

        /** Each account's space: 15 GB, as a free Google account has. */
        private const val LIMIT = 15L * 1024 * 1024 * 1024

        /** The access token this stand-in reads as [email]'s account. */
        fun token(email: String): String = TOKEN_PREFIX + email
    }
}
