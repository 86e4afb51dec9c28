/*
 * Turns install facts, a settings snapshot and per-day counters into the JSON ping body while
 * keeping it within PING_MAX_BODY_BYTES. pingBody builds a fixed root of bucketed and snapshot
 * values, then attaches up to PING_MAX_DAYS activity objects built by activityJson. While the
 * UTF-8 body is too large, it drops the last day and serializes again. The returned PingBody lists
 * only the dates that stayed in the body.
 */
@file:JvmName("UsagePingKt")

package com.drabelor.lookup.usage

import org.json.JSONArray
import org.json.JSONObject

/**
 * The locale region must be exactly two uppercase ASCII letters; input such as "us" or "USA" is
 * sent as an empty string.
 */
private val REGION = Regex("^[A-Z]{2}$")

/**
 * Builds the ping body. Trailing activity days are dropped while the serialized body
 * exceeds the byte cap.
 */
internal fun pingBody(
    install: UsageInstall,
    snapshot: UsageSnapshot,
    days: List<UsageDay>,
): PingBody {
    val root =
        JSONObject()
            .put("v", PING_VERSION)
            .put(
                "install",
                JSONObject()
                    .put("firstPing", install.firstPing)
                    .put("firstThisMonth", install.firstThisMonth)
                    .put("ageDays", installAgeBucket(install.ageDays)),
            )
            .put("account", JSONObject().put("signedIn", snapshot.signedIn).put("sync", snapshot.syncOn))
            .put(
                "locale",
                JSONObject()
                    .put("region", snapshot.locale.takeIf { it.matches(REGION) } ?: "")
                    .put("appLanguage", snapshot.appLanguage),
            )
            .put(
                "settings",
                JSONObject()
                    .put("translationTarget", snapshot.translationLanguage)
                    .put("translationEngine", snapshot.translationEngine)
                    .put("dictionaryInstalled", snapshot.offlineDictionaries)
                    .put("glossLanguage", snapshot.glossLanguage)
                    .put("searchScope", snapshot.searchScope)
                    .put("sort", snapshot.sortOrder)
                    .put("theme", snapshot.themeMode),
            )
            .put(
                "notebook",
                JSONObject()
                    .put("words", notebookWordsBucket(snapshot.wordCount))
                    .put("collections", collectionsBucket(snapshot.collectionCount))
                    .put("inCollections", inCollectionsBucket(snapshot.wordsOutsideInbox, snapshot.wordCount)),
            )

    // take keeps the first PING_MAX_DAYS entries in their given order, so an eight-day list loses
    // its last day before any size check.
    val activity = days.take(PING_MAX_DAYS).map { activityJson(it) }.toMutableList()
    var json = ""
    // Keep dropping the last remaining day until the body fits the byte cap.
    while (true) {
        // Reparsing the root string gives a fresh copy on each pass, so root itself never receives
        // an activity key.
        val body = JSONObject(root.toString())
        if (activity.isNotEmpty()) body.put("activity", JSONArray(activity))
        json = body.toString()
        // The loop stops once the body fits or no days remain; with every day dropped, the bare
        // root is returned even if it still exceeds the cap.
        if (json.toByteArray(Charsets.UTF_8).size <= PING_MAX_BODY_BYTES || activity.isEmpty()) break
        activity.removeAt(activity.lastIndex)
    }
    return PingBody(json, activity.map { it.getString("date") })
}

/** One activity day, zero counters omitted, counters capped to 10000; dotted names nest under their prefix. */
internal fun activityJson(day: UsageDay): JSONObject {
    val out = JSONObject().put("date", day.date)
    // Counters are processed in name order.
    for ((name, rawCount) in day.counts.toSortedMap()) {
        // Clamp each stored counter to [0, PING_MAX_COUNT] before emitting it.
        val count = rawCount.coerceIn(0, PING_MAX_COUNT)
        if (count == 0) continue
        val dot = name.indexOf('.')
        if (dot < 0) {
            out.put(name, count)
        } else {
            val feature = name.substring(0, dot)
            // The name splits only at the first dot: "search.used"=3 gives "search":{"used":3},
            // and "a.b.c" puts the key "b.c" under "a".
            val sub = out.optJSONObject(feature) ?: JSONObject().also { out.put(name.substring(0, dot), it) }
            sub.put(name.substring(dot + 1), count)
        }
    }
    return out
}
