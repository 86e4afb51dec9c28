/*
 * Holds one device's sync state and turns it into a JSON string and back: toJson writes the stored
 * fields, and SyncState.parse rebuilds an instance from that text. deviceName is never written, so
 * parse takes it from the caller. pendingSignIn and signInPrompt are neither written nor read, so
 * they come back as null after a round trip. Parse is lenient: input that cannot be read, or is
 * not an object, gives a default state with a fresh device id, and each nested record that fails
 * its checks is dropped on its own rather than failing the whole parse.
 */
package com.drabelor.lookup.sync

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Immutable snapshot; changes go through copy, for example withoutAccountFields, which also leaves
 * pendingSignIn and signInPrompt untouched.
 */
data class SyncState(
    val deviceId: String,
    val deviceName: String,
    val account: SyncAccount? = null,
    val signedIn: Boolean = false,
    val needsSignIn: Boolean = false,
    val file: OwnFileRecord? = null,
    val seen: Map<String, String> = emptyMap(),
    val deviceErrors: Map<String, String> = emptyMap(),
    val devices: List<SyncDeviceRecord> = emptyList(),
    val deletions: List<DeletionQuestion> = emptyList(),
    val lastSyncAt: String? = null,
    val lastError: SyncErrorInfo? = null,
    /** Sync Screenshots 開關，預設 false。 */
    val syncScreenshots: Boolean = false,
    /** Sign-in in progress and a pending prompt to sign in; not persisted. */
    val pendingSignIn: String? = null,
    val signInPrompt: String? = null,
) {
    /** 清掉同步相關欄位；保留 deviceId/deviceName、account、登入狀態與 syncScreenshots。 */
    fun withoutAccountFields(): SyncState = copy(
        file = null,
        seen = emptyMap(),
        deviceErrors = emptyMap(),
        devices = emptyList(),
        deletions = emptyList(),
        lastSyncAt = null,
        lastError = null,
        // syncScreenshots（opt-in 偏好）刻意保留。
    )

    fun toJson(): String = JSONObject().apply {
        put("deviceId", deviceId)
        // A null account, or a null id or email, is written as JSON null; parse reads both back as
        // null because str accepts only strings.
        put("account", account?.let {
            JSONObject()
                .put("id", it.id ?: JSONObject.NULL)
                .put("email", it.email ?: JSONObject.NULL)
        } ?: JSONObject.NULL)
        put("signedIn", signedIn)
        put("needsSignIn", needsSignIn)
        put("file", file?.let {
            // md5 may be JSON null here, but parse still requires a non-empty id and version and a
            // present hash string.
            JSONObject().put("id", it.id).put("version", it.version)
                .put("md5", it.md5 ?: JSONObject.NULL).put("hash", it.hash)
        } ?: JSONObject.NULL)
        put("seen", JSONObject(seen))
        put("deviceErrors", JSONObject(deviceErrors))
        put("devices", JSONArray().also { arr ->
            for (d in devices) {
                arr.put(JSONObject().put("fileId", d.fileId).put("device", d.device)
                    .put("name", d.name).put("platform", d.platform)
                    .put("modifiedTime", d.modifiedTime ?: JSONObject.NULL))
            }
        })
        put("deletions", JSONArray().also { arr ->
            for (d in deletions) {
                val obj = JSONObject()
                obj.put("fileId", d.fileId)
                obj.put("version", d.version)
                // A null md5 is left out rather than written as null, because parse drops a
                // deletion whose md5 is present but not a non-empty string.
                d.md5?.let { obj.put("md5", it) }
                obj.put("device", d.device)
                obj.put("deviceName", d.deviceName)
                obj.put("deleted", d.deleted)
                obj.put("live", d.live)
                // The choice is stored by its id and matched back against DeletionChoice.entries
                // in parse.
                d.choice?.let { obj.put("choice", it.id) }
                arr.put(obj)
            }
        })
        put("lastSyncAt", lastSyncAt ?: JSONObject.NULL)
        put("lastError", lastError?.let {
            JSONObject().put("kind", it.kind.id).put("message", it.message)
        } ?: JSONObject.NULL)
        put("syncScreenshots", syncScreenshots)
    }.toString()

    companion object {
        fun parse(
            json: String?,
            deviceName: String,
            newDeviceId: () -> String = { UUID.randomUUID().toString() },
        ): SyncState {
            // Bad JSON, null input, or a top-level array or scalar all fall back to an empty
            // object, so every field takes its default.
            val o = runCatching { json?.let { JSONTokener(it).nextValue() } }.getOrNull()
                ?.let { it as? JSONObject } ?: JSONObject()

            // Returns null for values that are not strings, so a number or JSON null under a
            // string key counts as missing.
            fun str(obj: JSONObject, key: String): String? = obj.opt(key) as? String
            fun strMap(obj: JSONObject, key: String): Map<String, String> {
                val sub = obj.optJSONObject(key) ?: return emptyMap()
                // Entries whose value is not a string are skipped, leaving the rest of the map.
                return sub.keys().asSequence().mapNotNull { k -> (sub.opt(k) as? String)?.let { k to it } }.toMap()
            }
            fun objects(obj: JSONObject, key: String): List<JSONObject> {
                val arr = obj.optJSONArray(key) ?: return emptyList()
                // Array elements that are not objects are skipped.
                return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            }
            // 只接受非負、整數值且不超過 Int 範圍的數字
            fun int(obj: JSONObject, key: String): Int? {
                val v = obj.opt(key) as? Number ?: return null
                val d = v.toDouble()
                // Examples: 3.0 gives 3; 2.5, -1 and 3e9 all give null, which drops the deletion
                // that holds them.
                return if (d >= 0 && d == Math.rint(d) && d <= Int.MAX_VALUE) d.toInt() else null
            }

            val file = o.optJSONObject("file")?.let { f ->
                val id = str(f, "id"); val version = str(f, "version"); val hash = f.opt("hash") as? String
                // hash may be an empty string, but id and version must not be; if any check fails,
                // file is null.
                if (id.isNullOrEmpty() || version.isNullOrEmpty() || hash == null) null
                else OwnFileRecord(id, version, str(f, "md5"), hash)
            }

            val err = o.optJSONObject("lastError")?.let { e ->
                val kind = str(e, "kind")?.let { SyncErrorKind.of(it) }
                val msg = e.opt("message") as? String
                // An unknown kind id, or a message that is not a string, discards the whole error.
                if (kind == null || msg == null) null else SyncErrorInfo(kind, msg)
            }

            return SyncState(
                deviceId = str(o, "deviceId")?.takeIf { it.isNotEmpty() } ?: newDeviceId(),
                deviceName = deviceName,
                account = o.optJSONObject("account")?.let { SyncAccount(str(it, "id"), str(it, "email")) },
                signedIn = o.opt("signedIn") == true,
                needsSignIn = o.opt("needsSignIn") == true,
                file = file,
                seen = strMap(o, "seen"),
                deviceErrors = strMap(o, "deviceErrors"),
                devices = objects(o, "devices").mapNotNull { d ->
                    val fileId = str(d, "fileId"); val device = str(d, "device")
                    val name = d.opt("name") as? String; val platform = d.opt("platform") as? String
                    // name and platform may be empty strings; fileId and device may not.
                    if (fileId.isNullOrEmpty() || device.isNullOrEmpty() || name == null || platform == null) null
                    else SyncDeviceRecord(fileId, device, name, platform, str(d, "modifiedTime"))
                },
                deletions = objects(o, "deletions").mapNotNull { d ->
                    val fileId = str(d, "fileId"); val version = str(d, "version")
                    val md5 = d.opt("md5"); val device = str(d, "device"); val deviceName = d.opt("deviceName") as? String
                    // choice is kept raw so that an unknown id can be told apart from an absent
                    // one.
                    val deleted = int(d, "deleted"); val live = int(d, "live"); val choice = d.opt("choice")
                    if (fileId.isNullOrEmpty() || version.isNullOrEmpty() ||
                        (md5 != null && (md5 !is String || md5.isEmpty())) ||
                        device.isNullOrEmpty() || deviceName == null || deleted == null || live == null ||
                        (choice != null && DeletionChoice.entries.none { it.id == choice })
                    ) null
                    else DeletionQuestion(
                        fileId = fileId, version = version, md5 = md5 as String?, device = device,
                        deviceName = deviceName, deleted = deleted, live = live,
                        choice = DeletionChoice.entries.firstOrNull { it.id == choice },
                    )
                },
                lastSyncAt = str(o, "lastSyncAt"),
                lastError = err,
                syncScreenshots = o.opt("syncScreenshots") == true,
            )
        }
    }
}
