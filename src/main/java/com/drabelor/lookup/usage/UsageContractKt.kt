/*
 * Maps raw usage values into closed bucket labels and declares the limits and fixed value lists
 * that belong to a usage ping. Each bucket function is a when-chain checked top to bottom, so the
 * first matching upper bound wins and anything past the last bound falls into an open-ended label.
 * Most of them also send zero and negative input to a zero label. The ping builder in this package
 * uses the install-age, notebook-words, collections and in-collections buckets together with the
 * PING_ limits.
 */
@file:JvmName("UsageContractKt")

package com.drabelor.lookup.usage

// --- Bucketing helpers: raw value -> closed bucket ---

/** reader package -> fixed id; 'other' otherwise. */
internal val READER_APPS =
    mapOf(
        "com.bilingify.readest" to "readest",
        "com.flyersoft.moonreader" to "moonreader",
        "com.flyersoft.moonreaderp" to "moonreader",
        "org.readera" to "readera",
        "org.readera.premium" to "readera",
        "com.amazon.kindle" to "kindle",
        "com.google.android.apps.books" to "playbooks",
        "org.koreader.launcher" to "koreader",
        "org.koreader.launcher.fdroid" to "koreader",
        "com.foobnix.pdf.reader" to "librera",
        "com.foobnix.pro.pdf.reader" to "librera",
        "com.android.chrome" to "chrome",
        "org.mozilla.firefox" to "firefox",
    )

/**
 * Unknown package names map to "other", and several package variants share one id, so they are
 * counted together.
 */
internal fun readerId(packageName: String): String = READER_APPS[packageName] ?: "other"

internal fun installAgeBucket(days: Long): String =
    when {
        // Negative day counts also land in "0"; days 1, 7 and 30 get their own labels, so 6 gives
        // "2-6" while 7 gives "7".
        days <= 0 -> "0"
        days == 1L -> "1"
        days <= 6 -> "2-6"
        days == 7L -> "7"
        days <= 29 -> "8-29"
        days == 30L -> "30"
        days <= 89 -> "31-89"
        days <= 364 -> "90-364"
        else -> "365+"
    }

internal fun notebookWordsBucket(words: Int): String =
    when {
        words <= 0 -> "0"
        words <= 9 -> "1-9"
        words <= 49 -> "10-49"
        words <= 99 -> "50-99"
        words <= 499 -> "100-499"
        words <= 1999 -> "500-1999"
        else -> "2000+"
    }

internal fun collectionsBucket(collections: Int): String =
    when {
        collections <= 0 -> "0"
        collections == 1 -> "1"
        collections <= 4 -> "2-4"
        collections <= 9 -> "5-9"
        else -> "10+"
    }

internal fun inCollectionsBucket(
    outsideInbox: Int,
    words: Int,
): String {
    if (outsideInbox <= 0 || words <= 0) return "0%"
    // coerceAtMost keeps the share at or below 100%, and integer division truncates: 3 of 13 gives
    // 300/13 = 23, which is "1-24%". Even 1 of 500 gives 0, which still falls into "1-24%" rather
    // than "0%".
    val percent = outsideInbox.coerceAtMost(words) * 100 / words
    return when {
        percent < 25 -> "1-24%"
        percent < 50 -> "25-49%"
        percent < 75 -> "50-74%"
        else -> "75-100%"
    }
}

internal fun contextLengthBucket(
    passage: String,
    word: String,
): String {
    val trimmed = passage.trim()
    // A passage equal to the word after trimming counts as having no context, and the length is
    // measured on the trimmed passage, so " cat " with the word "dog" has length 3 and gives
    // "1-19".
    if (trimmed.isEmpty() || trimmed == word.trim()) return "none"
    return when {
        trimmed.length <= 19 -> "1-19"
        trimmed.length <= 49 -> "20-49"
        trimmed.length <= 149 -> "50-149"
        else -> "150+"
    }
}

internal const val PING_MAX_COUNT = 10_000
internal const val PING_MAX_DAYS = 7
internal const val PING_MAX_BODY_BYTES = 8_192
internal const val PING_VERSION = 1
internal const val READER_OTHER = "other"

internal fun popupLatencyBucket(millis: Long): String =
    when {
        // Negative durations also fall into "<100ms".
        millis < 100 -> "<100ms"
        millis < 300 -> "100-299ms"
        millis < 1_000 -> "300-999ms"
        else -> "1s+"
    }

internal val LOOKUP_SOURCES = listOf("reader", "clipboard", "typed")
internal val LOOKUP_OUTCOMES = listOf("found", "noMatch", "translated")
internal val TRANSLATION_ENGINES = listOf("deepl", "openai-compatible", "notebook-ai", "anthropic")
internal const val ENGINE_NONE = "none"
internal const val TRANSLATION_FAILED = "failed"
internal val FEATURES = listOf("search", "filter", "stats", "syncRuns", "backup")
