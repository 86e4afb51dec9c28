package com.drabelor.lookup.account

import java.util.Locale
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

const val ACCOUNT_REPORT_TIMEOUT_MS = 60000
const val ACCOUNT_REQUEST_TIMEOUT_MS = 15000
const val ACCOUNT_TRANSLATE_TIMEOUT_MS = 35000
const val AI_LEVEL_ADVANCED = "advanced"
const val AI_LEVEL_STANDARD = "standard"
const val AI_TERMS_MAX = 30
private const val DEVICE_NAME_MAX_LENGTH = 100
const val EXPLAIN_MAX_SENSES = 24
const val EXPLAIN_MAX_SENSE_ID_LENGTH = 16
const val EXPLAIN_MAX_SENSE_MEANING_LENGTH = 300
const val EXPLAIN_MAX_WORD_LENGTH = 100
const val FEEDBACK_DOWN = "down"
const val FEEDBACK_KIND_EXPLANATION = "explanation"
const val FEEDBACK_KIND_OCR_PAGE = "ocr_page"
const val FEEDBACK_KIND_TRANSLATION = "translation"
const val FEEDBACK_MAX_NOTE_LENGTH = 500
const val FEEDBACK_MAX_SNAPSHOT_BYTES = 32768
const val FEEDBACK_UP = "up"
const val OCR_IMAGE_UNREADABLE = "image_unreadable"
const val OCR_MAX_IMAGE_BYTES = 1048576
const val OCR_MAX_IMAGE_EDGE = 2576
const val OCR_NO_TEXT = "no_text"
const val REPORT_KIND_LOOKUP = "lookup"
const val REPORT_MAX_DESCRIPTION_LENGTH = 2000
const val REPORT_MAX_IMAGES = 2
const val REPORT_MAX_IMAGE_BYTES = 1048576
const val REPORT_MAX_SNAPSHOT_BYTES = 32768
const val SUBSCRIPTION_ACTIVE = "active"

/** The service's error codes and the failure kind each one stands for. */
internal val ERROR_KINDS = mapOf(
    "unauthenticated" to AccountErrorKind.UNAUTHENTICATED,
    "account_blocked" to AccountErrorKind.BLOCKED,
    "unsupported_client" to AccountErrorKind.UPDATE_REQUIRED,
    "rate_limited" to AccountErrorKind.RATE_LIMITED,
    "unavailable" to AccountErrorKind.UNAVAILABLE,
    "upstream_failed" to AccountErrorKind.SERVER,
    "purchases_unavailable" to AccountErrorKind.UNAVAILABLE,
)

/**
 * Adds the optional title and the first [AI_TERMS_MAX] non-blank terms to a
 * request body; blank fields are left out, and no terms means no "terms" key.
 */
@Throws(JSONException::class)
internal fun JSONObject.putAiTerms(title: String?, terms: List<AiTerm>): JSONObject {
    title?.trim()?.takeIf { it.isNotEmpty() }?.let { put("title", it) }
    // Blank terms are dropped before the cap, so they never use up one of the [AI_TERMS_MAX]
    // slots. With 31 terms where the first is blank, all 30 others are kept.
    val kept = terms.asSequence().filter { !it.text.isBlank() }.take(AI_TERMS_MAX).toList()
    if (kept.isNotEmpty()) {
        put("terms", JSONArray(kept.map { term ->
            val entry = JSONObject().put("text", term.text.trim())
            term.written?.trim()?.takeIf { it.isNotEmpty() }?.let { entry.put("written", it) }
            term.translation?.trim()?.takeIf { it.isNotEmpty() }?.let { entry.put("translation", it) }
            term.note?.trim()?.takeIf { it.isNotEmpty() }?.let { entry.put("note", it) }
            entry
        }))
    }
    return this
}

/** The failure for a response whose [what] could not be read. */
internal fun invalid(what: String): AccountApiException =
    AccountApiException(AccountErrorKind.SERVER, "The Fusen server sent $what this app can't read.")

/** A whole, non-negative number under [name], or null. */
internal fun JSONObject.count(name: String): Int? =
    (opt(name) as? Number)
        ?.takeIf { it.toDouble() == floor(it.toDouble()) && it.toDouble() >= 0.0 }
        ?.toInt()

/** A string under [name], or null. */
internal fun JSONObject.text(name: String): String? = opt(name) as? String

/** The account's credit balance, or null when any required field is missing. */
fun parseCredits(value: Any?): AccountCredits? {
    val obj = value as? JSONObject ?: return null
    val free = obj.count("free") ?: return null
    val paid = obj.count("paid") ?: return null
    val freeResetsAt = obj.text("freeResetsAt") ?: return null
    // A missing "spent" object gives null, but an empty one gives an empty map. Entries whose
    // value isn't a whole non-negative number are dropped one by one.
    val spent = obj.optJSONObject("spent")?.let { spentObject ->
        spentObject.keys().asSequence().mapNotNull { key ->
            spentObject.count(key)?.let { key to it }
        }.toMap()
    }
    // A missing subscription count reads as 0, which also hides any expiry date below.
    val subscription = obj.count("subscription") ?: 0
    val allowance = obj.count("allowance")
    // An expiry date only counts while subscription credits remain.
    val subscriptionExpiresAt = obj.text("subscriptionExpiresAt")
        ?.takeIf { subscription > 0 && it.isNotEmpty() }
    return AccountCredits(free, freeResetsAt, paid, allowance, spent, subscription, subscriptionExpiresAt)
}

/** The account's subscription, or null when there is none or it cannot be read. */
fun parseSubscription(value: Any?): SubscriptionInfo? {
    val obj = value as? JSONObject ?: return null
    val planId = obj.text("planId")?.takeIf { it.isNotBlank() } ?: return null
    val credits = obj.count("credits") ?: return null
    val status = obj.text("status")?.takeIf { it.isNotBlank() } ?: return null
    // Only a JSON boolean true counts. A string "true" or a missing key leaves it false.
    val canceling = obj.opt("cancelAtPeriodEnd") == true
    val periodEnd = obj.text("periodEnd")?.takeIf { it.isNotEmpty() }
    return SubscriptionInfo(planId, credits, status, canceling, periodEnd)
}

/** The account's login methods; unknown or incomplete entries are skipped. */
fun parseMethods(value: Any?): List<AccountMethod> {
    val array = value as? JSONArray ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val obj = array.opt(index) as? JSONObject ?: return@mapNotNull null
        // Unknown sign-in types are skipped rather than failing the whole account.
        val type = SignInMethod.of(obj.text("type")) ?: return@mapNotNull null
        val email = obj.text("email") ?: return@mapNotNull null
        AccountMethod(type, email)
    }
}

/** The signed-in account; fails when its email, creation date or credits are missing. */
internal fun parseUser(value: Any?): AccountUser {
    val obj = value as? JSONObject ?: throw invalid("an account")
    val email = obj.text("email")
    val createdAt = obj.text("createdAt")
    val credits = parseCredits(obj.opt("credits"))
    // All three are checked together, so every one of these gaps gives the same error.
    if (email == null || createdAt == null || credits == null) throw invalid("an account")
    return AccountUser(
        email,
        createdAt,
        credits,
        obj.text("plan") ?: "free",
        parseMethods(obj.opt("methods")),
        parsePurchaseAccountId(obj.opt("purchaseAccountId")),
        parseReports(obj.opt("reports")),
        parseAiFeedback(obj.opt("aiFeedback")),
        parseSubscription(obj.opt("subscription")),
    )
}

fun parsePurchaseAccountId(value: Any?): String? =
    (value as? String)?.takeIf { it.isNotEmpty() }

/** Whether problem reports are turned on; off unless the service says so. */
fun parseReports(value: Any?): Boolean =
    (value as? JSONObject)?.opt("enabled") == true

/** Whether AI feedback is turned on; off unless the service says so. */
fun parseAiFeedback(value: Any?): Boolean =
    (value as? JSONObject)?.opt("enabled") == true

/** The Google Play credit packs, first of each id kept. */
fun parseCreditProducts(value: Any?): List<CreditProduct> {
    val array = (value as? JSONObject)?.optJSONObject("google")?.opt("products") as? JSONArray
        ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val product = array.opt(index) as? JSONObject ?: return@mapNotNull null
        val id = product.text("id")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val credits = product.count("credits")?.takeIf { it >= 1 } ?: return@mapNotNull null
        CreditProduct(id, credits)
    }.distinctBy { it.id }
}

/** The Stripe credit packs, first of each id kept; a malformed price drops the pack. */
fun parseStripeProducts(value: Any?): List<StripeProduct> {
    val array = (value as? JSONObject)?.optJSONObject("stripe")?.opt("products") as? JSONArray
        ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val product = array.opt(index) as? JSONObject ?: return@mapNotNull null
        val id = product.text("id")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val credits = product.count("credits")?.takeIf { it >= 1 } ?: return@mapNotNull null
        val amount = product.count("amount")?.takeIf { it >= 1 } ?: return@mapNotNull null
        // The currency is lowercased before the check, so "USD" is kept as "usd". Any code that
        // isn't three letters drops the pack.
        val currency = product.text("currency")?.lowercase(Locale.ROOT)
            ?.takeIf { it.length == 3 && it.all { c -> c.isLetter() } } ?: return@mapNotNull null
        StripeProduct(id, credits, amount, currency)
    }.distinctBy { it.id }
}

/** The monthly Stripe subscription tiers, first of each id kept. */
fun parseStripePlans(value: Any?): List<StripePlan> {
    val array = (value as? JSONObject)?.optJSONObject("stripe")?.opt("plans") as? JSONArray
        ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val plan = array.opt(index) as? JSONObject ?: return@mapNotNull null
        // Only monthly plans are kept. A missing interval drops the plan too.
        if (plan.text("interval") != "month") return@mapNotNull null
        val id = plan.text("id")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val credits = plan.count("credits")?.takeIf { it >= 1 } ?: return@mapNotNull null
        val amount = plan.count("amount")?.takeIf { it >= 1 } ?: return@mapNotNull null
        val currency = plan.text("currency")?.lowercase(Locale.ROOT)
            ?.takeIf { it.length == 3 && it.all { c -> c.isLetter() } } ?: return@mapNotNull null
        StripePlan(id, credits, amount, currency)
    }.distinctBy { it.id }
}

/** The service's AI settings; AI is off when the service sends none. */
fun parseServerAi(value: Any?): ServerAi {
    // Without an "ai" object, AI is off with no features or model version.
    val obj = value as? JSONObject ?: return ServerAi(false, emptyList(), null)
    // Non-string entries in "features" are skipped. A missing array gives no features.
    val features = (obj.opt("features") as? JSONArray)?.let { array ->
        (0 until array.length()).mapNotNull { array.opt(it) as? String }
    } ?: emptyList()
    val ocrPageCredits = obj.optJSONObject("ocr")?.optJSONObject("page")
        ?.count("credits")?.takeIf { it >= 1 }
    return ServerAi(
        obj.opt("enabled") == true,
        features,
        obj.text("modelVersion")?.takeIf { it.isNotEmpty() },
        parseAiLevels(obj.opt("levels")),
        ocrPageCredits,
    )
}

/** The known AI quality levels, first of each id kept. */
private fun parseAiLevels(value: Any?): List<AiLevel> {
    val array = value as? JSONArray ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val level = array.opt(index) as? JSONObject ?: return@mapNotNull null
        val id = level.text("id")
            ?.takeIf { it == AI_LEVEL_STANDARD || it == AI_LEVEL_ADVANCED } ?: return@mapNotNull null
        val modelId = level.text("modelId")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val credits = level.count("credits")?.takeIf { it >= 1 } ?: return@mapNotNull null
        AiLevel(id, modelId, credits)
    }.distinctBy { it.id }
}

/** The service's settings; fails when the allowance is missing. */
@Throws(AccountApiException::class)
internal fun parseConfig(value: Any?): ServerConfig {
    val obj = value as? JSONObject ?: throw invalid("settings")
    val allowance = obj.count("allowance") ?: throw invalid("settings")
    val signIn = obj.optJSONObject("signIn")
    // Google stays on unless explicitly turned off; email only when turned on.
    val signInOptions = if (signIn != null) {
        // Any value other than a boolean false keeps Google on, including a missing key or a
        // string.
        SignInOptions(signIn.opt("google") != false, signIn.opt("email") == true)
    } else {
        SignInOptions.GOOGLE_ONLY
    }
    // An empty URL string reads as absent.
    fun url(name: String): String? = obj.text(name)?.takeIf { it.isNotEmpty() }
    return ServerConfig(
        allowance,
        url("creditsUrl"),
        url("privacyUrl"),
        url("termsUrl"),
        parseServerAi(obj.opt("ai")),
        signInOptions,
        obj.count("emailAllowance"),
        parseCreditProducts(obj.opt("purchases")),
        parseStripeProducts(obj.opt("purchases")),
        parseStripePlans(obj.opt("purchases")),
    )
}

/** The trimmed text cut to [limit] code points, or null when blank. */
private fun limitedText(text: String?, limit: Int): String? {
    val trimmed = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Text already within the limit comes back trimmed but otherwise unchanged.
    if (trimmed.codePointCount(0, trimmed.length) <= limit) return trimmed
    // The cut is counted in code points, so a surrogate pair is never split. With a limit of 2,
    // "a😀b" becomes "a😀". Trailing space left by the cut is trimmed again.
    return trimmed.substring(0, trimmed.offsetByCodePoints(0, limit)).trimEnd()
}

fun reportDescription(text: String?): String? = limitedText(text, REPORT_MAX_DESCRIPTION_LENGTH)

fun feedbackNote(text: String?): String? = limitedText(text, FEEDBACK_MAX_NOTE_LENGTH)

/** The language for service emails: Simplified Chinese for any Chinese app language, else English. */
fun emailLanguage(appLanguage: String): String =
    if (appLanguage.lowercase(Locale.ROOT).startsWith("zh")) "zh-Hans" else "en"
