/*
 * Caches the account state as a single JSON string and rebuilds it on read. StoredAccount is
 * immutable. signedOut clears user, allowance, ai and the current method but keeps lastMethod, the
 * sign-in options, the email allowance and all product lists. withConfig overwrites only the
 * server-supplied fields and keeps user, method and lastMethod. toJson writes a fixed set of
 * top-level keys. parse reads that shape back with type-checked lookups and falls back to EMPTY
 * when the text is null or malformed.
 */
package com.drabelor.lookup.account

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The locally cached view of the account, stored as one JSON blob. Applying a fresh
 * [ServerConfig] is one [withConfig] copy, leaving the session untouched.
 */
internal data class StoredAccount(
    /** Null when signed out. */
    val user: AccountUser?,
    val allowance: Int?,
    val ai: ServerAi?,
    val method: SignInMethod? = null,
    val lastMethod: SignInMethod? = null,
    val signIn: SignInOptions? = null,
    val emailAllowance: Int? = null,
    val creditProducts: List<CreditProduct> = emptyList(),
    val stripeProducts: List<StripeProduct> = emptyList(),
    val stripePlans: List<StripePlan> = emptyList(),
) {
    /** Signed out, but remembering the last sign-in method. */
    fun signedOut() = StoredAccount(
        user = null, allowance = null, ai = null,
        lastMethod = lastMethod,
        // Sign-in options, email allowance and products survive sign-out.
        signIn = signIn,
        emailAllowance = emailAllowance,
        creditProducts = creditProducts,
        stripeProducts = stripeProducts,
        stripePlans = stripePlans,
    )

    /** Fold in fresh server config without touching the session. */
    fun withConfig(config: ServerConfig) = copy(
        allowance = config.allowance,
        ai = config.ai,
        signIn = config.signIn,
        emailAllowance = config.emailAllowance,
        creditProducts = config.creditProducts,
        stripeProducts = config.stripeProducts,
        stripePlans = config.stripePlans,
    )

    /**
     * Builds the whole blob in one chained expression. Every top-level key is always written, and
     * a null Kotlin value is put as JSONObject.NULL so the key appears with a JSON null value.
     */
    fun toJson(): String = JSONObject()
        .put("user", user?.let {
            // email and createdAt are written unconditionally. parse needs both, plus credits, or
            // it discards the whole user.
            JSONObject()
                .put("email", it.email)
                .put("createdAt", it.createdAt)
                .put("plan", it.plan)
                .put("credits", JSONObject().apply {
                    // free, freeResetsAt and paid are always written. allowance, spent and
                    // subscriptionExpiresAt appear only when set.
                    put("free", it.credits.free)
                    put("freeResetsAt", it.credits.freeResetsAt)
                    put("paid", it.credits.paid)
                    it.credits.allowance?.let { allowance -> put("allowance", allowance) }
                    it.credits.spent?.let { spent -> put("spent", JSONObject(spent)) }
                    // Subscription credits are kept only when positive, so a value of 0 leaves no
                    // "subscription" key inside credits.
                    if (it.credits.subscription > 0) put("subscription", it.credits.subscription)
                    // Optional, like allowance/spent: written only when set.
                    it.credits.subscriptionExpiresAt?.let { expiry ->
                        put("subscriptionExpiresAt", expiry)
                    }
                })
                .put(
                    "methods",
                    JSONArray(it.methods.map { m ->
                        JSONObject().put("type", m.type.wire).put("email", m.email)
                    }),
                )
                .apply {
                    // The purchase account id is written only when non-null, so a signed-in user
                    // without one has no such key.
                    it.purchaseAccountId?.let { id -> put("purchaseAccountId", id) }
                    // Optional flags: written only when enabled.
                    if (it.reports) put("reports", JSONObject().put("enabled", true))
                    // Each flag is stored as an {"enabled": true} object rather than a bare
                    // boolean, and a false flag leaves its key out entirely.
                    if (it.aiFeedback) put("aiFeedback", JSONObject().put("enabled", true))
                    // Optional, like its siblings: written only when present.
                    it.subscription?.let { sub ->
                        put("subscription", JSONObject()
                            .put("planId", sub.planId)
                            .put("credits", sub.credits)
                            .put("status", sub.status)
                            .put("cancelAtPeriodEnd", sub.cancelAtPeriodEnd)
                            .put("periodEnd", sub.periodEnd ?: JSONObject.NULL))
                    }
                }
        } ?: JSONObject.NULL)
        .put("allowance", allowance ?: JSONObject.NULL)
        .put("ai", ai?.let {
            // A null modelVersion is written as JSON null. Each level becomes an {id, modelId,
            // credits} object in list order.
            JSONObject()
                .put("enabled", it.enabled)
                .put("features", JSONArray(it.features))
                .put("modelVersion", it.modelVersion ?: JSONObject.NULL)
                .put("levels", JSONArray(it.levels.map { level ->
                    JSONObject().put("id", level.id)
                        .put("modelId", level.modelId)
                        .put("credits", level.credits)
                }))
                .apply {
                    // Optional: the OCR block is written only when page credits are set.
                    it.ocrPageCredits?.let { pageCredits ->
                        put("ocr", JSONObject().put(
                            "page",
                            JSONObject().put("credits", pageCredits),
                        ))
                    }
                }
        } ?: JSONObject.NULL)
        .put("method", method?.wire ?: JSONObject.NULL)
        .put("lastMethod", lastMethod?.wire ?: JSONObject.NULL)
        .put("signIn", signIn?.let {
            // On read, google counts as enabled unless it is explicitly false, while email counts
            // only when it is explicitly true. A missing google key therefore reads back as true.
            JSONObject().put("google", it.google).put("email", it.email)
        } ?: JSONObject.NULL)
        .put("emailAllowance", emailAllowance ?: JSONObject.NULL)
        // Google Play packs, kept apart from the Stripe products and plans below.
        .put(
            "purchases",
            JSONObject()
                .put(
                    "google",
                    JSONObject().put(
                        "products",
                        JSONArray(creditProducts.map {
                            // Google Play packs keep only id and credits. There are no price
                            // fields, unlike the Stripe entries.
                            JSONObject().put("id", it.id).put("credits", it.credits)
                        }),
                    ),
                )
                .put(
                    "stripe",
                    JSONObject()
                        .put(
                            "products",
                            JSONArray(
                                stripeProducts.map {
                                    // Stripe products also carry amount and currency next to id
                                    // and credits.
                                    JSONObject()
                                        .put("id", it.id)
                                        .put("credits", it.credits)
                                        .put("amount", it.amount)
                                        .put("currency", it.currency)
                                },
                            ),
                        )
                        // Subscription tiers, always written with a monthly interval.
                        .put(
                            "plans",
                            JSONArray(stripePlans.map {
                                // StripePlan has no interval field, so the constant "month" is
                                // written for every plan.
                                JSONObject()
                                    .put("id", it.id)
                                    .put("credits", it.credits)
                                    .put("amount", it.amount)
                                    .put("currency", it.currency)
                                    .put("interval", "month")
                            }),
                        ),
                ),
        )
        .toString()

    companion object {
        // A signed-out state with no config and empty product lists. parse returns it for null or
        // unparseable input.
        val EMPTY = StoredAccount(user = null, allowance = null, ai = null)

        // Top-level values are read with opt plus a type check, so a key holding the wrong type
        // becomes null instead of throwing.
        fun parse(json: String?): StoredAccount {
            val o = json?.let {
                try {
                    JSONObject(it)
                } catch (e: JSONException) {
                    // Malformed JSON is swallowed here. The following ?: return EMPTY then handles
                    // it the same way as a null argument.
                    null
                }
            } ?: return EMPTY

            // optJSONObject gives null both for a missing key and for JSON null. Either case leads
            // to a signed-out user.
            val userJson = o.optJSONObject("user")
            // A user missing credits, email or createdAt is dropped entirely through return@let
            // null. The result is a signed-out account, never a partly filled one.
            val user = userJson?.let { u ->
                val credits = parseCredits(u.opt("credits")) ?: return@let null
                // The as? String cast means a non-string email, such as a number, counts as
                // missing and drops the user.
                val email = u.opt("email") as? String ?: return@let null
                // plan defaults to "free" when absent or not a string. The remaining optional
                // parts go to their own parse helpers.
                AccountUser(
                    email = email,
                    createdAt = u.opt("createdAt") as? String ?: return@let null,
                    credits = credits,
                    plan = u.opt("plan") as? String ?: "free",
                    methods = parseMethods(u.opt("methods")),
                    purchaseAccountId = parsePurchaseAccountId(u.opt("purchaseAccountId")),
                    reports = parseReports(u.opt("reports")),
                    aiFeedback = parseAiFeedback(u.opt("aiFeedback")),
                    subscription = parseSubscription(u.opt("subscription")),
                )
            }

            // Counts are read as any Number and truncated with toInt, so a stored 3.7 becomes 3.
            // The same "purchases" value is passed to three separate parsers, one per product
            // list.
            return StoredAccount(
                user = user,
                allowance = (o.opt("allowance") as? Number)?.toInt(),
                ai = o.optJSONObject("ai")?.let(::parseServerAi),
                method = SignInMethod.of(o.opt("method") as? String),
                lastMethod = SignInMethod.of(o.opt("lastMethod") as? String),
                signIn = o.optJSONObject("signIn")?.let { s ->
                    SignInOptions(google = s.opt("google") != false, email = s.opt("email") == true)
                },
                emailAllowance = (o.opt("emailAllowance") as? Number)?.toInt(),
                creditProducts = parseCreditProducts(o.opt("purchases")),
                stripeProducts = parseStripeProducts(o.opt("purchases")),
                stripePlans = parseStripePlans(o.opt("purchases")),
            )
        }
    }
}
