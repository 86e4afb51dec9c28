package com.drabelor.lookup.notebook

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode
import java.time.Instant
import java.util.TreeMap
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object NotebookMerge {
    /** Maximum alias edges walked; guards against long or corrupt alias chains. */
    private const val MAX_ALIAS_HOPS = 32

    // Timestamps more than a day past `now` are clamped to `now`.
    private const val CLOCK_SKEW_MILLIS = 24L * 60L * 60L * 1000L

    /** Merge [local] and [incoming] into the converged snapshot, as of [now].
     *
     *  [now] is an ISO-8601 instant. It stamps every timestamp the merge writes
     *  and bounds how far ahead a row's timestamps may be: anything later than a
     *  day past it is clamped to it. Timestamps are compared as text. */
    fun merge(local: NotebookRows, incoming: NotebookRows, now: String): MergeResult {
        // Instant.parse throws if `now` is not an ISO-8601 instant.
        val ceiling = Instant.parse(now).plusMillis(CLOCK_SKEW_MILLIS)
        val lhs = clamp(local, now, ceiling)
        val rhs = clamp(incoming, now, ceiling)

        val aliases = TreeMap<String, String>(lhs.aliases)
        for ((name, target) in rhs.aliases) {
            val existing = aliases[name]
            // On a conflicting alias the lexically smaller target wins, so the result does not
            // depend on which snapshot is local.
            if (existing == null || target < existing) aliases[name] = target
        }

        val collections = mergeRows(lhs.collections, rhs.collections)
        val entries = mergeRows(lhs.entries, rhs.entries)
        val terms = mergeRows(lhs.terms, rhs.terms)
        val details = mergeRows(lhs.details, rhs.details)

        // Canonicalise each duplicate group to the row that absorbs it: the
        // "inbox" row when it is in the group, else the oldest live row.
        val superseded = HashSet<String>()
        for (group in collections.values
            .filter { isLive(it) }
            .groupBy { normalizedName(it.getString("name")) }
            .values) {
            if (group.size < 2) continue
            // Ties on created_at are broken by id, so the oldest row is deterministic.
            val ordered = group.sortedWith(compareBy({ it.getString("created_at") }, { it.getString("id") }))
            // An "inbox" row absorbs its group even when it is not the oldest.
            val winner = group.firstOrNull { it.getString("id") == "inbox" } ?: ordered[0]
            val winnerId = winner.getString("id")

            for (loser in group) {
                if (loser === winner) continue
                val loserId = loser.getString("id")
                // The tombstone is stamped no earlier than `now`.
                val updatedAt = maxOf(now, loser.getString("updated_at"))
                collections[loserId] = tombstone(loserId, updatedAt, updatedAt)
                // These aliases are what redirect the loser's entries and terms below.
                aliases[loserId] = winnerId
                superseded.add(loserId)
            }

            for (loser in ordered) {
                // The same `winner` object is still tested after the map entry is replaced, so the
                // break is what limits this to one copy.
                if (loser === winner || hasKind(winner) || !hasKind(loser)) continue
                // Copy only `kind` from the oldest loser that has one.
                collections[winnerId] = winner.copy()
                    .put("kind", loser.getString("kind"))
                    .put("updated_at", maxOf(winner.getString("updated_at"), now))
                break
            }

            // `title` yields "" for missing or tombstoned details. The winner is also in
            // `ordered`, but its empty title is skipped.
            if (title(details[winnerId]).isEmpty()) {
                val loserTitle = ordered.firstNotNullOfOrNull { loser ->
                    title(details[loser.getString("id")]).takeIf { it.isNotEmpty() }
                }
                if (loserTitle != null) {
                    // Only the title is carried over, with a fresh updated_at.
                    val base = details[winnerId]?.getString("updated_at") ?: now
                    details[winnerId] = JSONObject()
                        .put("id", winnerId)
                        .put("title", loserTitle)
                        .put("updated_at", maxOf(base, now))
                }
            }
        }

        // Re-home rows whose collection is no longer live: follow aliases, else
        // entries fall back to the inbox and terms and details are tombstoned.
        val liveIds = HashSet<String>()
        for (row in collections.values) {
            if (isLive(row)) liveIds.add(row.getString("id"))
        }
        var inbox: String? = null
        // The inbox is resolved lazily and cached, so it is created or adopted only when some
        // entry needs a home. It may add to both liveIds and collections.
        fun requireInbox(): String = inbox ?: mergeInbox(liveIds, collections, now).also { inbox = it }

        // Iterating a copy lets the loop write back into the map.
        for ((id, row) in entries.entries.toList()) {
            if (!isLive(row)) continue
            val target = row.getString("collection_id")
            if (target !in liveIds) {
                // Entries are never dropped for a missing collection. When the alias chain fails
                // they move to the inbox.
                val winner = followAliases(aliases, liveIds, target) ?: requireInbox()
                entries[id] = row.copy().put("collection_id", winner)
            }
        }

        for ((id, row) in terms.entries.toList()) {
            if (!isLive(row)) continue
            val target = row.getString("collection_id")
            if (target in liveIds) continue
            val winner = followAliases(aliases, liveIds, target)
            // A term whose collection resolves nowhere is tombstoned instead of being re-homed.
            terms[id] = if (winner != null) row.copy().put("collection_id", winner) else orphaned(row, now)
        }
        for ((id, row) in details.entries.toList()) {
            // Details share their collection's id, so a details row without a live collection of
            // the same id is orphaned.
            if (isLive(row) && id !in liveIds) details[id] = orphaned(row, now)
        }

        // Counts are relative to `local`. Superseded collections are reported separately instead
        // of as deletions.
        val summary = MergeSummary(
            counts(local.entries, entries, emptySet()),
            counts(local.collections, collections, superseded),
            superseded.size,
        )

        // Rows are listed in id order.
        val merged = NotebookRows(
            collections = collections.values.toList(),
            entries = entries.values.toList(),
            aliases = aliases,
            terms = terms.values.toList(),
            details = details.values.toList(),
        )
        return MergeResult(merged, summary)
    }

    // MARK: - Setwise rules

    private fun mergeInbox(
        liveIds: MutableSet<String>,
        collections: MutableMap<String, JSONObject>,
        now: String,
    ): String {
        if ("inbox" in liveIds) return "inbox"
        // Over a TreeMap this adopts the live "Inbox"-named collection with the smallest id.
        val twin = collections.values.firstOrNull {
            isLive(it) && normalizedName(it.getString("name")) == normalizedName("Inbox")
        }
        // Adopt a live collection named "Inbox", else create the inbox row.
        val adopted = twin?.getString("id")
        if (adopted != null) return adopted

        collections["inbox"] = JSONObject()
            .put("id", "inbox")
            .put("name", "Inbox")
            .put("created_at", now)
            .put("updated_at", now)
        liveIds.add("inbox")
        return "inbox"
    }

    /** Merges and reports whether the result differs from [local]. */
    fun plan(local: NotebookRows, incoming: NotebookRows, now: String): MergePlan {
        val result = merge(local, incoming, now)
        // The merged lists hold every local id, so checking only rows in the result is enough to
        // detect changes.
        val changed = result.notebook.aliases != local.aliases ||
            differs(local.collections, result.notebook.collections) ||
            differs(local.entries, result.notebook.entries) ||
            differs(local.terms, result.notebook.terms) ||
            differs(local.details, result.notebook.details)
        return MergePlan(local, result.notebook, result.summary, changed)
    }

    private fun differs(before: List<JSONObject>, after: List<JSONObject>): Boolean {
        // If an id repeats in `before`, the last row for it is the one compared.
        val seen = before.associateBy { it.getString("id") }
        return after.any { row ->
            val prior = seen[row.getString("id")] ?: return@any true
            !sameRow(prior, row)
        }
    }

    // MARK: - Aliases

    /** Resolve [id] through [aliases] to its surviving, LIVE id.
     *
     *  Returns [id] itself when it is live. Otherwise the walk fails CLOSED: `null`
     *  when the chain runs off the graph, revisits an id, or exceeds
     *  [MAX_ALIAS_HOPS] — so a cycle can never be returned as a valid target, and
     *  only a row that resolves to a live row is acceptable. */
    fun followAliases(aliases: Map<String, String>, live: Set<String>, id: String): String? {
        if (id in live) return id
        val seen = mutableSetOf(id)
        var cursor = id
        repeat(MAX_ALIAS_HOPS) {
            val next = aliases[cursor] ?: return null
            if (next in live) return next
            // Revisiting an id means a cycle, for example a→b→a, so the walk returns null.
            if (!seen.add(next)) return null
            cursor = next
        }
        return null
    }

    // MARK: - Tombstones

    fun isLive(row: JSONObject): Boolean = row.isNull("deleted_at")

    /** A row holds a classification when `kind` is present and not null. */
    private fun hasKind(row: JSONObject): Boolean = !row.isNull("kind")

    private fun title(details: JSONObject?): String =
        (details?.takeIf { isLive(it) }?.optString("title") ?: "")

    /** A row orphaned by an entity whose id stopped being valid: tombstone it.
     *  Anchoring the clock to `now` keeps the marker no older than this merge. */
    private fun orphaned(row: JSONObject, now: String): JSONObject {
        val updatedAt = maxOf(now, row.getString("updated_at"))
        return tombstone(row.getString("id"), updatedAt, updatedAt)
    }

    /** Case-folded trim of a collection name; the identity for deduplication. */
    fun normalizedName(name: String): String = name.trim().lowercase()

    fun tombstone(id: String, updatedAt: String, deletedAt: String): JSONObject =
        JSONObject().put("id", id).put("updated_at", updatedAt).put("deleted_at", deletedAt)

    /** Two snapshots represent the same state of one row *iff* this holds: both
     *  live with equal canonical content (`deleted_at` ignored), or both
     *  tombstones with equal `updated_at` and `deleted_at`. */
    fun sameRow(left: JSONObject, right: JSONObject): Boolean {
        if (isLive(left) != isLive(right)) return false
        return if (isLive(left)) {
            canonicalRow(left) == canonicalRow(right)
        } else {
            left.getString("updated_at") == right.getString("updated_at") &&
                left.getString("deleted_at") == right.getString("deleted_at")
        }
    }

    /** Canonical form of a row for [sameRow], with `deleted_at` left out. */
    fun canonicalRow(row: JSONObject): String {
        val built = StringBuilder()
        writeObject(built, row, "deleted_at")
        return built.toString()
    }

    /** Canonical JSON: keys sorted, numbers formatted by the ECMAScript rules. */
    fun canonical(value: Any?): String {
        val built = StringBuilder()
        write(built, value)
        return built.toString()
    }

    private fun clampRow(ceiling: Instant, now: String, row: JSONObject): JSONObject {
        // Only updated_at and deleted_at are clamped, and created_at is left as is. A value 12
        // hours past `now` stays; one two days past becomes `now`, not the ceiling. A malformed
        // timestamp makes Instant.parse throw.
        val fields = listOf("updated_at", "deleted_at").filter { key ->
            !row.isNull(key) && Instant.parse(row.getString(key)).isAfter(ceiling)
        }
        // An unclamped row is returned as the same object.
        if (fields.isEmpty()) return row
        val clamped = row.copy()
        for (key in fields) clamped.put(key, now)
        return clamped
    }

    private fun clamp(snapshot: NotebookRows, now: String, ceiling: Instant): NotebookRows = snapshot.copy(
        collections = snapshot.collections.map { clampRow(ceiling, now, it) },
        entries = snapshot.entries.map { clampRow(ceiling, now, it) },
        terms = snapshot.terms.map { clampRow(ceiling, now, it) },
        details = snapshot.details.map { clampRow(ceiling, now, it) },
    )

    /** Union two row sets by id, newer timestamp winning; tombstones are reduced
     *  to their id and timestamps. Output is in id order (TreeMap). */
    private fun mergeRows(
        localRows: List<JSONObject>,
        incomingRows: List<JSONObject>,
    ): TreeMap<String, JSONObject> {
        val merged = TreeMap<String, JSONObject>()
        // Within one list a repeated id is overwritten by the later row without a timestamp
        // comparison. Across lists, `newer` decides.
        localRows.forEach { merged[it.getString("id")] = it }
        for (row in incomingRows) {
            val id = row.getString("id")
            merged[id] = merged[id]?.let { newer(it, row) } ?: row
        }
        for ((id, row) in merged.entries.toList()) {
            if (!isLive(row)) {
                // Stripping tombstones to id and timestamps makes two tombstones compare equal in
                // sameRow whatever other fields they carried.
                merged[id] = tombstone(id, row.getString("updated_at"), row.getString("deleted_at"))
            }
        }
        return merged
    }

    /** Compare timestamps lexically; the later one wins. On an exact tie a
     *  tombstone on [mine] wins over a live [theirs], a tombstone on [theirs] wins
     *  over a live [mine], between tombstones the later deleted_at wins, and
     *  between live rows the greater canonical row wins. */
    private fun newer(mine: JSONObject, theirs: JSONObject): JSONObject {
        val mineUpdatedAt = mine.getString("updated_at")
        val theirsUpdatedAt = theirs.getString("updated_at")
        val takeMine = when (mineUpdatedAt.compareTo(theirsUpdatedAt)) {
            // On a timestamp tie a tombstone beats a live row, and between two live rows the
            // greater canonical form wins (mine if equal). Either argument order then picks the
            // same row, so both devices converge.
            0 -> if (!isLive(mine) && !isLive(theirs)) {
                mine.getString("deleted_at") >= theirs.getString("deleted_at")
            } else {
                !isLive(mine) || (isLive(theirs) && canonicalRow(theirs).compareTo(canonicalRow(mine)) <= 0)
            }
            else -> mineUpdatedAt > theirsUpdatedAt
        }
        return if (takeMine) mine else theirs
    }

    /** Count what the merge changed relative to [before]. A live row counts as
     *  added when it was absent or deleted before, as modified when its content
     *  differs. A row live before counts as deleted when it is no longer live,
     *  unless it is in [superSeded]. Rows already deleted before count as nothing. */
    private fun counts(
        before: List<JSONObject>,
        after: Map<String, JSONObject>,
        superSeded: Set<String>,
    ): MergeCounts {
        // Rows already deleted in `before` are left out, so they count as neither modified nor
        // deleted.
        val prior = before.filter { isLive(it) }.associateBy { it.getString("id") }
        var added = 0
        var modified = 0
        var deleted = 0

        for ((id, row) in after) {
            if (!isLive(row)) continue
            val existing = prior[id]
            when {
                existing == null -> added++
                canonicalRow(existing) != canonicalRow(row) -> modified++
            }
        }

        for (id in prior.keys) {
            if (id in superSeded) continue
            val row = after[id]
            if (row == null || !isLive(row)) deleted++
        }

        return MergeCounts(added, modified, deleted)
    }

    // MARK: - Canonical serialization

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null, JSONObject.NULL -> out.append("null")
            is Boolean -> out.append(value)
            // Integral types are written as they are.
            is Int, is Long, is Short, is Byte, is BigInteger -> out.append(value)
            is Number -> out.append(jsNumber(value.toDouble()))
            is String -> {
                // Only backslash and quote are escaped.
                out.append('"')
                    .append(value.replace("\\", "\\\\").replace("\"", "\\\""))
                    .append('"')
            }
            is JSONArray -> {
                out.append('[')
                for (i in 0 until value.length()) {
                    if (i > 0) out.append(',')
                    write(out, value.opt(i))
                }
                out.append(']')
            }
            is JSONObject -> writeObject(out, value, null)
            // Anything else is written as its string form.
            else -> write(out, value.toString())
        }
    }

    /** Shortest round-trip digits, formatted by the ECMAScript rules that
     *  Number.prototype.toString follows. */
    private fun jsNumber(number: Double): String {
        if (number.isNaN()) return "NaN"
        if (number.isInfinite()) return if (number > 0) "Infinity" else "-Infinity"
        if (number == 0.0) return "0" // both zeros; JS drops the sign

        val exact = BigDecimal(number)
        // Seventeen significant digits always read back as the same double, so this search always
        // ends. FLOOR and CEILING can find a shorter candidate than HALF_EVEN at the same
        // precision. For example, 0.1 stops at precision 1.
        val shortDigits = (1..17).firstNotNullOf { precision ->
            listOf(RoundingMode.HALF_EVEN, RoundingMode.FLOOR, RoundingMode.CEILING).firstNotNullOfOrNull { mode ->
                val candidate = exact.round(MathContext(precision, mode))
                // The first precision and rounding that reads back as the same double.
                candidate.takeIf { it.toString().toDouble() == number }
            }
        }.stripTrailingZeros()
        val digits = shortDigits.unscaledValue().abs().toString()
        // The value is 0.digits × 10^point. For example, 123.45 gives digits "12345", scale 2 and
        // point 3, and 1.5e-7 gives digits "15" and point -6.
        val point = digits.length - shortDigits.scale()

        val text = when {
            // Whole numbers below 1e21, decimals, and fractions down to 1e-6 are
            // written plainly; everything else in exponent notation.
            digits.length <= point && point < 22 -> digits + "0".repeat(point - digits.length)
            0 < point && point < 22 -> digits.substring(0, point) + "." + digits.substring(point)
            -6 < point && point <= 0 -> "0." + "0".repeat(-point) + digits
            else -> {
                val mantissa = if (digits.length == 1) digits
                else "${digits[0]}." + digits.substring(1)
                // The exponent is point - 1. With point -6 this prints "1.5e-7", and 1e21 (point
                // 22) prints "1e+21".
                mantissa + "e" + (if (point > 0) "+" else "-") + abs(point - 1)
            }
        }
        // The sign is added back here because `digits` holds the absolute value.
        return if (number < 0) "-$text" else text
    }

    private fun writeObject(out: StringBuilder, value: JSONObject, skip: String?) {
        out.append('{')
        // sorted() orders by String.compareTo, which is UTF-16 unit order.
        val keys = value.keys().asSequence().filter { it != skip }.sorted()
        var first = true
        for (key in keys) {
            if (!first) out.append(',')
            write(out, key)
            out.append(':')
            write(out, value.opt(key))
            first = false
        }
        out.append('}')
    }
}
