package com.drabelor.lookup.usage

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/**
 * The usage counters, per local day, in memory and in [file] as
 * `{"days":{"2026-01-31":{"lookups.typed":3}}}`. A dotted name goes out nested under its prefix.
 * Nothing is counted while [enabled] is false. [onChange] is asked to save soon after each change;
 * a crash itself is saved at once, as the process is going down. Only the latest days a ping can
 * carry are kept.
 */
class UsageCounters(
    private val file: UsageCountersFile,
    private val enabled: () -> Boolean,
    private val today: () -> LocalDate,
    private val onChange: () -> Unit,
) {
    private val days = sortedMapOf<String, MutableMap<String, Int>>()
    private var loaded = false

    fun lookup(source: String, reader: String?) {
        count("lookups.$source")
        reader?.let { count("readers.$it") }
    }

    fun outcome(outcome: String) = count("outcomes.$outcome")

    fun latency(millis: Long) = count("latency.${popupLatencyBucket(millis)}")

    /** A translation by [engine], or "failed". */
    fun translation(engine: String) = count("translations.$engine")

    fun feature(name: String) = count("features.$name")

    fun edited() = count("edits")

    /** Counts a saved word; the answer takes the count back through [unsaved]. */
    fun saved(text: String, keyWord: String, toCollection: Boolean): CountedSave? {
        if (!enabled()) return null
        val save = CountedSave(today().toString(), contextLengthBucket(text, keyWord), toCollection)
        count("saves.words")
        count("saves.context.${save.contextLength}")
        if (toCollection) count("saves.toCollection")
        return save
    }

    /** Takes back a save counted today or earlier, on the day it was counted. */
    fun unsaved(counted: CountedSave) {
        count("saves.words", -1, counted.date)
        count("saves.context.${counted.contextLength}", -1, counted.date)
        if (counted.toCollection) count("saves.toCollection", -1, counted.date)
    }

    /** Counts a deleted word, noting whether it was created within the last seven days. */
    fun deleted(createdAt: String): CountedDelete? {
        if (!enabled()) return null
        val created = runCatching { Instant.parse(createdAt).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
        val recent = created != null && !created.isBefore(today().minusDays(7))
        val delete = CountedDelete(today().toString(), recent)
        count("deletes.words")
        if (recent) count("deletes.within7Days")
        return delete
    }

    fun undeleted(counted: CountedDelete) {
        count("deletes.words", -1, counted.date)
        if (counted.within7Days) count("deletes.within7Days", -1, counted.date)
    }

    fun crash() {
        count("crashes")
        save()
    }

    @Synchronized
    fun save() {
        load()
        val json = JSONObject()
        days.forEach { (date, counts) -> json.put(date, JSONObject(counts.toMap())) }
        file.write(JSONObject().put("days", json).toString())
    }

    /** Forgets every count, on disk too. */
    @Synchronized
    fun clear() {
        days.clear()
        loaded = true
        file.write(null)
    }

    /** The days before today that counted anything, newest first. */
    @Synchronized
    internal fun finishedDays(): List<UsageDay> {
        load()
        val current = today().toString()
        return days.filter { (date, counts) -> date < current && counts.values.any { it > 0 } }
            .map { (date, counts) -> UsageDay(date, counts.toMap()) }.reversed()
    }

    /** Drops the days a ping carried. */
    @Synchronized
    internal fun drop(dates: List<String>) {
        load()
        dates.forEach { days.remove(it) }
        onChange()
    }

    private fun count(name: String, by: Int = 1, date: String = today().toString()) {
        if (!enabled()) return
        synchronized(this) {
            load()
            // A count taken back on a day no longer kept has nothing left to undo.
            if (by < 0 && date !in days) return
            val counts = days.getOrPut(date) { mutableMapOf() }
            counts[name] = (counts[name] ?: 0) + by
            while (days.size > PING_MAX_DAYS + 1) days.remove(days.firstKey())
        }
        onChange()
    }

    /** Reads the file once; an unreadable one starts empty. */
    private fun load() {
        if (loaded) return
        loaded = true
        val json = runCatching { file.read()?.let(::JSONObject) }.getOrNull()?.optJSONObject("days") ?: return
        for (date in json.keys()) {
            val counts = json.optJSONObject(date) ?: continue
            days[date] = counts.keys().asSequence().associateWith { counts.optInt(it) }.toMutableMap()
        }
    }
}
