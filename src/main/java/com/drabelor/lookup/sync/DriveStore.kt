/*
 * Reads and writes files in Google Drive's hidden appDataFolder space over the Drive v3 REST API,
 * and reports the signed-in account and its storage quota. Each call goes through request, which
 * adds a bearer token, retries a 401 once with a forced token refresh, and turns any other non-2xx
 * answer into a SyncStoreError kind through errorFrom. json builds on request to decode an object
 * body. Uploads send a multipart/related body with a fresh boundary for each call. account and
 * quota rethrow network, server and rate-limit failures but report other failures as unknown
 * values.
 */
package com.drabelor.lookup.sync

import com.drabelor.lookup.hosted
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The real [SyncDrive]: Drive v3 through [HttpTransport], every file created
 * inside the hidden `appDataFolder` space.
 *
 * Access tokens come from [accessToken], called for each request. A 401 is
 * retried once with a forced refresh (`force = true`); a second 401 is
 * surfaced as an AUTH error.
 */
class DriveStore(
    private val transport: HttpTransport,
    /** `(force)` -> a valid bearer token; `force = true` after a 401. */
    private val accessToken: (force: Boolean) -> String,
    /** Boundary for multipart uploads. */
    private val boundary: () -> String = {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        "cvn-" + bytes.joinToString("") { "%02x".format(it) }
    },
) : SyncDrive {

    private fun request(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
    ): HttpResponse {
        // Doubles as the force flag: the first pass asks for the current token, and the retry
        // after a 401 forces a refresh.
        var refreshed = false
        while (true) {
            val token = accessToken(refreshed)
            val response = try {
                transport.send(
                    HttpRequest(method, url, headers + ("Authorization" to "Bearer $token"), body),
                )
            } catch (e: IOException) {
                // Transport failures are not retried and surface as NETWORK.
                throw SyncStoreError(SyncErrorKind.NETWORK,
                    "Could not reach Google Drive: ${e.message ?: e.toString()}")
            }
            // The successful response is returned still open, so the caller must close it, as
            // json, read and remove do.
            if (response.status in 200..299) return response
            if (response.status == 401 && !refreshed) {
                // The 401 response is closed before the retry so its connection is released. A
                // second 401 falls through to errorFrom and becomes AUTH.
                response.close()
                refreshed = true
                continue
            }
            // use closes the response after errorFrom has read the error body.
            throw response.use { errorFrom(it) }
        }
    }

    private fun json(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
    ): JSONObject {
        // The whole body is buffered as UTF-8 text. A read failure midway counts as NETWORK, just
        // like a failed send.
        val text = request(url, method, headers, body).use {
            try {
                it.body.readBytes().toString(Charsets.UTF_8)
            } catch (e: IOException) {
                throw SyncStoreError(SyncErrorKind.NETWORK,
                    "Could not reach Google Drive: ${e.message ?: e.toString()}")
            }
        }
        // Malformed text, or a top-level value that is not an object such as an array, fails the
        // parse or cast and is reported as SERVER.
        return runCatching { JSONTokener(text).nextValue() as JSONObject }.getOrElse { e ->
            throw SyncStoreError(SyncErrorKind.SERVER,
                "Google Drive sent an answer that could not be read: ${e.message ?: e.toString()}")
        }
    }

    override fun list(name: String?): List<SyncFile> {
        val files = mutableListOf<SyncFile>()
        var pageToken: String? = null
        do {
            // The linked map keeps the parameters in insertion order in the URL.
            val params = linkedMapOf(
                "spaces" to "appDataFolder",
                "fields" to "nextPageToken,files($FILE_FIELDS)",
                "pageSize" to PAGE_SIZE.toString(),
            )
            // A null name lists every file in the space. A name such as it's becomes the literal
            // 'it\'s'.
            if (name != null) params["q"] = "name = ${queryString(name)}"
            pageToken?.let { params["pageToken"] = it }
            val payload = json("$FILES_URL?${query(params)}")
            // A page with no files array counts as empty rather than as an error.
            val page = payload.optJSONArray("files") ?: JSONArray()
            for (i in 0 until page.length()) {
                page.optJSONObject(i)?.let { files.add(it.toSyncFile()) }
            }
            // optString gives an empty string when the token is absent, which ends the loop after
            // the last page.
            pageToken = payload.optString("nextPageToken").ifEmpty { null }
        } while (pageToken != null)
        return files
    }

    override fun read(id: String, maxBytes: Long): ByteArray {
        val response = request("$FILES_URL/${encode(id)}?alt=media")
        response.use {
            // Content-Length, when present, is checked before a byte is read —
            // an oversized file is rejected without downloading it.
            if ((it.contentLength ?: 0L) > maxBytes) tooLarge(id, maxBytes)
            val out = ByteArrayOutputStream()
            // Reads in 64 KiB chunks.
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            try {
                while (true) {
                    val read = it.body.read(buffer)
                    if (read < 0) break
                    total += read
                    // The check runs before the chunk is written. With maxBytes 100 and chunks of
                    // 64 then 40 bytes, the total of 104 throws TOO_LARGE, and only the first 64
                    // bytes were ever buffered.
                    if (total > maxBytes) tooLarge(id, maxBytes)
                    out.write(buffer, 0, read)
                }
            } catch (e: IOException) {
                // tooLarge throws SyncStoreError, not IOException, so it passes through this catch
                // unchanged.
                throw SyncStoreError(SyncErrorKind.NETWORK,
                    "Could not reach Google Drive: ${e.message ?: e.toString()}")
            }
            return out.toByteArray()
        }
    }

    override fun create(metadata: SyncFileMetadata, content: ByteArray): SyncFile {
        // Only create sets parents, which places new files in appDataFolder. update leaves the
        // parents untouched.
        val meta = JSONObject()
            .put("name", metadata.name)
            .put("mimeType", metadata.mimeType)
            .put("parents", JSONArray().put("appDataFolder"))
            .put("appProperties", JSONObject(metadata.appProperties))
        return upload(
            "POST",
            "$UPLOAD_URL?${query(mapOf("uploadType" to "multipart", "fields" to FILE_FIELDS))}",
            meta, content, metadata.mimeType,
        )
    }

    override fun update(id: String, metadata: SyncFileMetadata, content: ByteArray): SyncFile {
        val meta = JSONObject()
            .put("name", metadata.name)
            .put("mimeType", metadata.mimeType)
            .put("appProperties", JSONObject(metadata.appProperties))
        // PATCH on the upload URL replaces both the metadata and the content of the existing file
        // in one request.
        return upload(
            "PATCH",
            "$UPLOAD_URL/${encode(id)}?${query(mapOf("uploadType" to "multipart", "fields" to FILE_FIELDS))}",
            meta, content, metadata.mimeType,
        )
    }

    private fun upload(
        method: String,
        url: String,
        meta: JSONObject,
        content: ByteArray,
        mimeType: String,
    ): SyncFile {
        // A new boundary is drawn for each upload, so no two requests share one.
        val boundary = boundary()
        return json(
            url, method,
            headers = mapOf("Content-Type" to "multipart/related; boundary=$boundary"),
            body = multipartBody(meta, content, mimeType, boundary),
        ).toSyncFile()
    }

    override fun remove(id: String) {
        try {
            // The response carries nothing needed here, so it is closed at once.
            request("$FILES_URL/${encode(id)}", "DELETE").close()
        } catch (e: SyncStoreError) {
            // A file that is already gone counts as removed.
            if (e.kind != SyncErrorKind.NOT_FOUND) throw e
        }
    }

    override fun account(): SyncAccount {
        return try {
            val user = json("$ABOUT_URL?${query(mapOf("fields" to "user(emailAddress,permissionId)"))}")
                .optJSONObject("user")
            SyncAccount(
                id = user?.optString("permissionId")?.ifEmpty { null },
                email = user?.optString("emailAddress")?.ifEmpty { null },
            )
        } catch (e: SyncStoreError) {
            when (e.kind) {
                // Errors that may pass, such as network, server and rate-limit errors, are
                // rethrown so the caller can retry. AUTH, NOT_FOUND and the other kinds fall to
                // the branch below.
                SyncErrorKind.NETWORK, SyncErrorKind.SERVER, SyncErrorKind.RATE_LIMIT -> throw e
                // Other failures leave the account unknown.
                else -> SyncAccount(id = null, email = null)
            }
        }
    }

    override fun quota(): DriveQuota? {
        return try {
            val storage = json("$ABOUT_URL?${query(mapOf("fields" to "storageQuota(limit,usage,usageInDriveTrash)"))}")
                .optJSONObject("storageQuota")
            // Without a usage figure the quota is treated as unknown. A missing trash figure
            // defaults to 0, while a missing limit stays null.
            val usage = storage.quotaBytes("usage") ?: return null
            DriveQuota(
                usage = usage,
                trash = storage.quotaBytes("usageInDriveTrash") ?: 0L,
                limit = storage.quotaBytes("limit"),
            )
        } catch (e: SyncStoreError) {
            when (e.kind) {
                SyncErrorKind.NETWORK, SyncErrorKind.SERVER, SyncErrorKind.RATE_LIMIT -> throw e
                // Other failures leave the quota unknown.
                else -> null
            }
        }
    }

    private fun JSONObject?.quotaBytes(name: String): Long? {
        // A missing key and an explicit JSON null both give null.
        if (this == null || opt(name).let { it == null || it == JSONObject.NULL }) return null
        // Going through toString accepts the value whether Drive sends it as a JSON number or as a
        // numeric string. Text that is not a number gives null.
        return opt(name).toString().toLongOrNull()
    }

    private fun errorFrom(response: HttpResponse): SyncStoreError {
        var message = ""
        var reasons = emptyList<String>()
        // Any parse failure is ignored, leaving the message empty and the reasons empty, so
        // classification then rests on the status alone.
        runCatching {
            val payload = JSONTokener(response.body.readBytes().toString(Charsets.UTF_8))
                .nextValue() as JSONObject
            val error = payload.optJSONObject("error")
            message = error?.optString("message") ?: ""
            error?.optJSONArray("errors")?.let { array ->
                reasons = (0 until array.length()).map { index ->
                    array.optJSONObject(index)?.optString("reason") ?: ""
                }
            }
        }
        val status = response.status
        // A 500 with no message gives "Google Drive answered 500." and a 404 with a message gives
        // "Google Drive answered 404: <message>".
        val text = "Google Drive answered $status${if (message.isNotEmpty()) ": $message" else "."}"
        return when {
            // Drive's space problem answers 403 `storageQuotaExceeded`.
            status == 403 && "storageQuotaExceeded" in reasons -> SyncStoreError(
                SyncErrorKind.QUOTA,
                "Your Google Drive is full.",
                status,
            )
            // The order matters: a 403 with storageQuotaExceeded is QUOTA even if rate reasons are
            // also present. A 403 with neither falls to OTHER.
            status == 429 || (status == 403 && reasons.any {
                it == "rateLimitExceeded" || it == "userRateLimitExceeded"
            }) -> SyncStoreError(SyncErrorKind.RATE_LIMIT, text, status)
            status == 401 -> SyncStoreError(SyncErrorKind.AUTH, text, status)
            status == 404 -> SyncStoreError(SyncErrorKind.NOT_FOUND, text, status)
            status >= 500 -> SyncStoreError(SyncErrorKind.SERVER, text, status)
            else -> SyncStoreError(SyncErrorKind.OTHER, text, status)
        }
    }

    // The Nothing return type lets callers use it in expression position as a throw.
    private fun tooLarge(id: String, maxBytes: Long): Nothing =
        throw SyncStoreError(
            SyncErrorKind.TOO_LARGE,
            "File $id is larger than $maxBytes bytes.",
        )

    companion object {
        // These are getters, so hosted is called again on every access rather than once.
        val FILES_URL get() = hosted("https://www.googleapis.com/drive/v3/files")
        val UPLOAD_URL get() = hosted("https://www.googleapis.com/upload/drive/v3/files")
        val ABOUT_URL get() = hosted("https://www.googleapis.com/drive/v3/about")
        private const val PAGE_SIZE = 1000
        // The list and upload calls request the same field set, so toSyncFile always parses the
        // same shape.
        private const val FILE_FIELDS =
            "id,name,version,size,modifiedTime,md5Checksum,appProperties"

        /**
         * The multipart/related body for a Drive upload: the JSON metadata
         * part, then the content part, CRLF-framed, under [boundary].
         */
        fun multipartBody(
            metadata: JSONObject,
            content: ByteArray,
            mimeType: String,
            boundary: String,
        ): ByteArray {
            // The metadata is written through JSONObject.toString as compact JSON. With boundary
            // b, the head reads --b, then a JSON content-type header, a blank line, the JSON, then
            // --b with the file's content type and a blank line.
            val head = buildString {
                append("--").append(boundary).append("\r\n")
                append("Content-Type: application/json; charset=UTF-8\r\n\r\n")
                append(metadata).append("\r\n")
                append("--").append(boundary).append("\r\n")
                append("Content-Type: ").append(mimeType).append("\r\n\r\n")
            }.toByteArray(Charsets.UTF_8)
            val tail = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
            // The content bytes are appended as they are, with no encoding. The tail closes the
            // body with --b-- after a CRLF.
            return head + content + tail
        }

        private fun JSONObject.toSyncFile(): SyncFile {
            // Only string-valued appProperties entries are kept, and any other value type is
            // dropped.
            val props = optJSONObject("appProperties")
            return SyncFile(
                id = getString("id"),
                name = optString("name", ""),
                version = opt("version").takeIf { it != null && it != JSONObject.NULL }?.toString() ?: "",
                size = opt("size").takeIf { it != null && it != JSONObject.NULL }?.toString()?.toLongOrNull(),
                modifiedTime = optString("modifiedTime").ifEmpty { null },
                md5 = optString("md5Checksum").ifEmpty { null },
                appProperties = props?.let { o ->
                    o.keys().asSequence().mapNotNull { key ->
                        (o.opt(key) as? String)?.let { key to it }
                    }.toMap()
                } ?: emptyMap(),
            )
        }

        /** A Drive query string literal: single-quoted, backslash-escaped. */
        private fun queryString(value: String): String =
            "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"

        // URLEncoder uses form encoding, which writes a space as '+'. Swapping in %20 keeps spaces
        // correct in paths and queries. A literal '+' is already %2B, so the swap leaves it alone.
        private fun encode(value: String): String =
            URLEncoder.encode(value, "UTF-8").replace("+", "%20")

        // Keys and values are both encoded, so fields id,name becomes fields=id%2Cname.
        private fun query(params: Map<String, String>): String =
            params.entries.joinToString("&") { (key, value) -> "${encode(key)}=${encode(value)}" }
    }
}
