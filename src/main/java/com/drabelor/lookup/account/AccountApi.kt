package com.drabelor.lookup.account

import com.drabelor.lookup.hosted
import com.drabelor.lookup.translation.HttpRequest
import com.drabelor.lookup.translation.HttpTransport
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Base64
import java.util.Locale
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Thin client for the Fusen server's `/v1` account and AI endpoints — reads, parses, and
 * classifies `{ "error": { code, message } }` answers. Unknown answer fields are ignored; unknown
 * error codes fall back to SERVER (5xx) or OTHER.
 *
 * Every call is one request over an injectable [HttpTransport]: any non-2xx becomes an
 * [AccountApiException] carrying the error code, the server's `credits` breakdown and
 * `triesLeft` when the answer includes them.
 */
class AccountApi(
    private val baseUrl: String,
    private val client: String,
    private val foreground: HttpTransport,
    /**
     * The AI calls (translate, explain, page OCR) go through this transport instead. Defaults to
     * the shared transport.
     */
    private val streaming: HttpTransport = foreground,
    /**
     * Bug report uploads go through this transport. Defaults to [streaming].
     */
    private val background: HttpTransport = streaming,
) {
    // ─ /v1/config ─

    fun config(): ServerConfig = parseConfig(request("GET", "/v1/config"))

    // ─ /v1/auth ─

    fun signIn(idToken: String, device: DeviceInfo): SignInResult =
        signInResult(
            request(
                "POST",
                "/v1/auth/google",
                body = JSONObject()
                    .put("idToken", idToken)
                    .put("device", deviceJson(device)),
            ),
        )

    /**
     * Device names are cut to their first 100 chars. Shorter names pass unchanged.
     */
    private fun deviceJson(device: DeviceInfo): JSONObject =
        JSONObject().put("name", device.name.take(DEVICE_NAME_MAX_LENGTH)).put("platform", device.platform)

    private fun signInResult(value: Any?): SignInResult {
        val o = value as? JSONObject ?: throw invalid("a sign-in")
        // An empty sessionToken is rejected the same as a missing one.
        val sessionToken = o.text("sessionToken")?.takeIf { it.isNotEmpty() }
            ?: throw invalid("a sign-in")
        return SignInResult(sessionToken, parseUser(o.opt("user")))
    }

    /** The seconds the server asks the caller to wait before `/start` again. */
    private fun resendAfter(value: Any?): Int {
        val o = value as? JSONObject
        // A missing or unreadable resendAfter makes the whole answer invalid. There is no default
        // wait.
        return o?.let { it.count("resendAfter") }
            ?: throw invalid("an answer")
    }

    fun startEmail(email: String, language: String): Int =
        resendAfter(
            request("POST", "/v1/auth/email/start", body = JSONObject().put("email", email).put("language", language)),
        )

    fun verifyEmail(email: String, code: String, device: DeviceInfo): SignInResult =
        signInResult(
            request(
                "POST",
                "/v1/auth/email/verify",
                body = JSONObject()
                    .put("email", email)
                    .put("code", code)
                    .put("device", deviceJson(device)),
            ),
        )

    /** Proves ownership of `email` to an already-signed-in account before linking it. */
    fun addEmailStart(session: String, email: String, language: String): Int =
        resendAfter(
            request(
                "POST",
                "/v1/me/email/start",
                session,
                JSONObject().put("email", email).put("language", language),
            ),
        )

    fun addEmailVerify(session: String, email: String, code: String): AccountUser =
        parseUser(
            request(
                "POST",
                "/v1/me/email/verify",
                session,
                JSONObject().put("email", email).put("code", code),
            ),
        )

    // ─ /v1/me ─

    /** Link Google to an already-signed-in account. */
    fun addGoogle(session: String, idToken: String): AccountUser =
        parseUser(request("POST", "/v1/me/google", session, JSONObject().put("idToken", idToken)))

    fun me(session: String): AccountUser = parseUser(request("GET", "/v1/me", session))

    fun signOut(session: String) {
        // Any 2xx counts as signed out, and the answer body is ignored. A non-2xx throws.
        request("POST", "/v1/auth/sign-out", session)
    }

    /** Deletes the signed-in account. */
    fun deleteAccount(session: String) {
        request("DELETE", "/v1/me", session)
    }

    // ─ /v1/ai ─

    fun translate(
        session: String,
        text: String,
        context: List<String>,
        target: String,
        modelId: String? = null,
        kind: String? = null,
        title: String? = null,
        terms: List<AiTerm> = emptyList(),
    ): TranslateResult {
        val body = JSONObject()
            .put("text", text)
            .put("context", JSONArray(context))
            .put("source", "ja")  // the source language is always Japanese
            .put("target", target)
        // Optional fields are omitted entirely rather than sent as JSON null.
        if (modelId != null) body.put("model_id", modelId)
        if (kind != null) body.put("kind", kind)
        body.putAiTerms(title, terms)
        // The AI calls go through streaming. Account, purchase and config calls use the
        // shared transport.
        val o = request("POST", "/v1/ai/translate", session, body, streaming)
            as? JSONObject ?: throw invalid("a translation")
        val translation = o.text("translation")
        val charged = o.count("charged")
        val credits = parseCredits(o.opt("credits"))
        // All three fields are required. A charged answer lacking credits still throws, and the
        // caller then receives no translation.
        if (translation == null || charged == null || credits == null) throw invalid("a translation")
        return TranslateResult(translation, charged, credits)
    }

    fun explain(
        session: String,
        word: String,
        reading: String?,
        sentence: String,
        context: List<String>,
        target: String,
        modelId: String? = null,
        senses: List<ExplainSense> = emptyList(),
        kind: String? = null,
        title: String? = null,
        terms: List<AiTerm> = emptyList(),
    ): ExplainResult {
        val body = JSONObject()
            .put("word", word)
            .put("sentence", sentence)
            .put("context", JSONArray(context))
            .put("target", target)
        // A blank reading is left out. Otherwise it is sent trimmed.
        if (!reading.isNullOrBlank()) body.put("reading", reading.trim())
        if (modelId != null) body.put("model_id", modelId)
        if (kind != null) body.put("kind", kind)
        body.putAiTerms(title, terms)
        // The senses array is sent only when non-empty. Within each sense, a null reading or pos
        // is left out.
        if (senses.isNotEmpty()) body.put("senses", JSONArray(senses.map { sense ->
            JSONObject()
                .put("id", sense.id)
                .put("headword", sense.headword)
                .put("meaning", sense.meaning)
                .also { o -> sense.reading?.let { o.put("reading", it) } }
                .also { o -> sense.pos?.let { o.put("pos", it) } }
        }))
        val o = request("POST", "/v1/ai/explain", session, body, streaming)
            as? JSONObject ?: throw invalid("an explanation")
        // An explanation without a meaning counts as missing.
        val explanation = o.optJSONObject("explanation")?.let {
            // The chosen sense id is kept only if it is one of the senses that were sent.
            val sentId = it.opt("sense") as? String
            // A sense id the server invents, or any id when no senses were sent, is dropped to
            // null rather than rejected.
            val sense = sentId?.takeIf { id -> senses.any { s -> s.id == id } }
            // A blank or missing meaning makes the whole explanation null, so the call throws even
            // though charged and credits arrived.
            Explanation(
                optTrimmedString(it, "meaning"),
                optTrimmedString(it, "nuance"),
                optTrimmedString(it, "grammar"),
                optTrimmedString(it, "gloss"),
                sense,
            ).takeIf { card -> card.meaning.isNotEmpty() }
        }
        val charged = o.count("charged")
        val credits = parseCredits(o.opt("credits"))
        if (explanation == null || charged == null || credits == null) throw invalid("an explanation")
        return ExplainResult(explanation, charged, credits)
    }

    /** A trimmed string field of the explanation; absent, non-string or blank read "". */
    private fun optTrimmedString(o: JSONObject, key: String): String =
        (o.opt(key) as? String)?.trim().orEmpty()

    /**
     * Sends a verdict on one AI answer. Any 2xx means stored; a rejection throws like any failure.
     */
    fun aiFeedback(
        session: String,
        kind: String,
        verdict: String,
        reason: String?,
        note: String?,
        snapshot: JSONObject,
    ) {
        val body = JSONObject()
            .put("kind", kind)
            .put("verdict", verdict)
            .put("snapshot", snapshot)
        // A blank reason is left out. The note is added only when feedbackNote returns non-null.
        if (!reason.isNullOrBlank()) body.put("reason", reason)
        feedbackNote(note)?.let { body.put("note", it) }
        // Feedback uses the shared transport, not streaming.
        request("POST", "/v1/ai/feedback", session, body)
    }

    /**
     * Reads Japanese text from a whole comic page and translates each balloon. The image is sent
     * base64-encoded; an answer without any usable bubble is treated as invalid.
     */
    fun ocrPage(
        session: String,
        jpeg: ByteArray,
        target: String,
        kind: String? = null,
        title: String? = null,
        terms: List<AiTerm> = emptyList(),
    ): OcrPageResult {
        // The image is sent as standard padded Base64 with no line breaks, which grows it by about
        // 4/3. A 300 000-byte JPEG becomes 400 000 characters.
        val body = JSONObject()
            .put("image", Base64.getEncoder().encodeToString(jpeg))
            .put("target", target)
            .put("source", "ja")  // the source language is always Japanese
        if (kind != null) body.put("kind", kind)
        body.putAiTerms(title, terms)
        val o = request("POST", "/v1/ai/ocr/page", session, body, streaming)
            as? JSONObject ?: throw invalid("text from an image")
        // A malformed or empty bubble is skipped; the other bubbles are kept.
        val bubbles = o.optJSONArray("bubbles")?.let { array ->
            (0 until array.length()).mapNotNull { i ->
                (array.opt(i) as? JSONObject)?.let { b ->
                    b.text("text")?.trim()?.takeIf(String::isNotEmpty)?.let { japanese ->
                        OcrBubble(japanese, b.text("translation")?.trim().orEmpty())
                    }
                }
            }
        }
        val charged = o.count("charged")
        val credits = parseCredits(o.opt("credits"))
        // An answer where every bubble was skipped is rejected the same way as one with no
        // "bubbles" array.
        if (bubbles == null || bubbles.isEmpty() || charged == null || credits == null) {
            throw invalid("text from an image")
        }
        // The page kind is optional. PageKind.of receives null when "kind" is absent or not text.
        return OcrPageResult(bubbles, charged, credits, PageKind.of(o.text("kind")))
    }

    // ─ /v1/purchases ─

    /** Redeems a Google Play purchase; returns the granted amount and the updated credits. */
    fun redeemGooglePurchase(
        session: String,
        productId: String,
        purchaseToken: String,
    ): PurchaseResult {
        val o = request(
            "POST",
            "/v1/purchases/google",
            session,
            JSONObject().put("productId", productId).put("purchaseToken", purchaseToken),
        ) as? JSONObject ?: throw invalid("a purchase")
        // Both granted and credits are required. A missing one throws, even after a successful
        // redeem on the server side.
        val granted = o.count("granted")
        val credits = parseCredits(o.opt("credits"))
        if (granted == null || credits == null) throw invalid("a purchase")
        return PurchaseResult(granted, credits)
    }

    // ─ /v1/purchases/stripe (web checkout) ─

    fun createStripeCheckout(session: String, productId: String): StripeCheckout {
        val o = request(
            "POST",
            "/v1/purchases/stripe/checkout",
            session,
            JSONObject().put("productId", productId),
        ) as? JSONObject ?: throw invalid("a checkout")
        val url = o.text("url")?.takeIf { it.isNotEmpty() } ?: throw invalid("a checkout")
        // Both url and purchaseId must be non-empty. The purchaseId is what stripePurchaseStatus
        // takes later.
        val id = o.text("purchaseId")?.takeIf { it.isNotEmpty() } ?: throw invalid("a checkout")
        return StripeCheckout(url, id)
    }

    /** Subscription checkout for a plan. */
    fun createStripeSubscriptionCheckout(session: String, planId: String): StripeCheckout {
        val o = request(
            "POST",
            "/v1/purchases/stripe/subscription/checkout",
            session,
            JSONObject().put("planId", planId),
        ) as? JSONObject ?: throw invalid("a checkout")
        val url = o.text("url")?.takeIf { it.isNotEmpty() } ?: throw invalid("a checkout")
        val id = o.text("purchaseId")?.takeIf { it.isNotEmpty() } ?: throw invalid("a checkout")
        return StripeCheckout(url, id)
    }

    /** The URL of the Stripe billing portal for the signed-in account. */
    fun stripePortal(session: String): String {
        // An empty object is still sent as a body, so this request carries Content-Type.
        val o = request(
            "POST",
            "/v1/purchases/stripe/portal",
            session,
            JSONObject(),
        ) as? JSONObject ?: throw invalid("a portal")
        return o.text("url")?.takeIf { it.isNotEmpty() } ?: throw invalid("a portal")
    }

    /** Checks the status of a Stripe checkout. */
    fun stripePurchaseStatus(session: String, purchaseId: String): PurchaseResult {
        val o = request(
            "POST",
            "/v1/purchases/stripe/status",
            session,
            JSONObject().put("purchaseId", purchaseId),
        ) as? JSONObject ?: throw invalid("a purchase")
        val granted = o.count("granted")
        val credits = parseCredits(o.opt("credits"))
        if (granted == null || credits == null) throw invalid("a purchase")
        return PurchaseResult(granted, credits)
    }

    /**
     * Submits a bug report: the user's description plus the app state, and returns the report id.
     * [images] are JPEG byte arrays to attach — at most 2. They ride base64 in the JSON body,
     * through [background].
     */
    fun report(
        session: String,
        kind: String,
        description: String?,
        snapshot: JSONObject,
        images: List<ByteArray> = emptyList(),
    ): String {
        // A precondition on the caller, checked before anything is sent.
        require(images.size <= REPORT_MAX_IMAGES) { "At most 2 images." }
        val body = JSONObject().put("kind", kind).put("snapshot", snapshot)
        // The description is included only when reportDescription returns non-null.
        reportDescription(description)?.let { body.put("description", it) }
        if (images.isNotEmpty()) {
            // Each image is Base64-encoded separately. Two 1 000 000-byte JPEGs add roughly 2 670
            // 000 characters to the body.
            body.put("images", JSONArray(images.map { Base64.getEncoder().encodeToString(it) }))
        }
        // Reports go through background, which defaults to streaming.
        val o = request("POST", "/v1/reports", session, body, background)
            as? JSONObject ?: throw invalid("a report")
        // An empty reportId is treated as an invalid answer.
        return o.text("reportId")?.takeIf { it.isNotEmpty() } ?: throw invalid("a report")
    }

    // ─ transport ─

    private fun request(
        method: String,
        path: String,
        session: String? = null,
        body: JSONObject? = null,
        via: HttpTransport = foreground,
    ): Any? {
        // X-Client is always sent. Authorization is sent only when a session is given, so config,
        // signIn, startEmail and verifyEmail go out unauthenticated.
        val headers = buildMap {
            put("X-Client", client)
            // Only send Content-Type on requests that actually carry a body.
            if (body != null) put("Content-Type", "application/json")
            session?.let { put("Authorization", "Bearer $it") }
        }
        val response = try {
            // baseUrl and path are joined without adding a separator. Each path here starts with
            // "/", so a baseUrl ending in "/" would produce a double slash.
            via.send(HttpRequest(hosted(baseUrl + path), method, headers, body?.toString()))
        } catch (e: SocketTimeoutException) {
            throw AccountApiException(
                AccountErrorKind.NETWORK,
                "Could not reach the Fusen server: no answer in time",
            )
        } catch (e: IOException) {
            // When the exception has no message, its toString is used instead.
            throw AccountApiException(AccountErrorKind.NETWORK, "Could not reach the Fusen server: ${e.message ?: e}")
        }
        // A 204 returns null before any parsing. Callers that discard the result (signOut,
        // deleteAccount, aiFeedback) accept it, while callers that need an object turn the null
        // into an invalid-answer error.
        if (response.status == 204) return null
        // Parse a JSON answer when there is one. A body that is not valid JSON (e.g. an HTML error
        // page) is treated as no body at all, so the status → kind mapping below still applies.
        val value = try {
            // nextValue can yield an array, string or number as well as an object. A blank body
            // reads as null, so callers check the shape with `as? JSONObject`.
            if (response.body.isNotBlank()) JSONTokener(response.body).nextValue() else null
        } catch (e: JSONException) {
            null
        }
        // A 2xx whose body was not JSON still returns here as null. It is not turned into an error
        // at this point.
        if (response.status in 200..299) return value
        // The error fields are read only from an object under "error". An array, a bare string or
        // a non-JSON page leaves code, message, credits and triesLeft null.
        val error = (value as? JSONObject)?.optJSONObject("error")
        val code = error?.text("code")
        // A code not found in ERROR_KINDS, or no code at all, falls back to the status. For
        // example, 503 maps to SERVER and 429 maps to OTHER.
        val kind = (code?.let(ERROR_KINDS::get))
            ?: if (response.status >= 500) AccountErrorKind.SERVER else AccountErrorKind.OTHER
        // An empty or missing message becomes e.g. "status 502", so the exception text is never
        // blank.
        val message = error?.text("message")?.takeIf(String::isNotEmpty)
            ?: "status ${response.status}"
        // Retry-After as whole non-negative seconds, surrounding whitespace allowed. Read from the
        // headers, not the parsed body, so a non-JSON error page still carries its wait through.
        val retry = response.headers["retry-after"]
            ?.trim()?.toIntOrNull()?.takeIf { it >= 0 }
        // Credits and triesLeft come from inside the error object, not from the top level of the
        // answer.
        throw AccountApiException(
            kind,
            "The Fusen server answered: $message",
            code,
            parseCredits(error?.opt("credits")),
            error?.count("triesLeft"),
            retry,
        )
    }
}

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
