/*
 * Serves the account API under /v1/ on the given HttpServer from in-memory maps and lists, which
 * tests read or set directly. Each request is handled while holding the object's lock. Config, the
 * email sign-in steps and ping need no session. Every other path, including an unknown one, first
 * needs a Bearer token in sessions, so an unknown path without one gets 401 rather than 404.
 */
package com.drabelor.lookup.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the app's own account server (ACCOUNT_API_URL): config with the app release part,
 * email sign-in whose codes are printed to the log instead of mailed, sessions, the account,
 * Notebook AI translate, explain and page OCR (a bubble for each line Debian's tesseract reads on
 * the page) answered from the request with credits counted down, AI feedback, lookup reports kept
 * in memory, and usage pings kept in memory and printed to the log. Google ID tokens can't be
 * checked here, so Google sign-in is refused; Play purchases are refused and Stripe checkouts are
 * opened but never paid. [register] starts it afresh: set [release] and [startingCredits] after it.
 */
object AccountStub {
    /** `app.android` of GET /v1/config (latest, code, url, sha256, notes); none by default. */
    @Volatile var release: JSONObject? = null

    /** The free credits a new account starts with. */
    @Volatile var startingCredits = 20

    val feedback = mutableListOf<JSONObject>()
    val reports = mutableListOf<JSONObject>()
    val pings = mutableListOf<JSONObject>()

    private class User(val email: String, var free: Int) {
        val createdAt: String = Instant.now().toString()
        val methods = linkedSetOf(email)
    }

    private class Code(val code: String, var triesLeft: Int = 5)

    private val users = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, String>()
    private val codes = mutableMapOf<String, Code>()
    private val checkouts = mutableSetOf<String>()

    /** The last code sent to [email] (to sign in, else to add it to an account), as printed to the log. */
    @Synchronized fun code(email: String): String? = (codes[email] ?: codes["add:$email"])?.code

    @Synchronized fun register(http: HttpServer) {
        release = null
        startingCredits = 20
        listOf(feedback, reports, pings, checkouts).forEach { it.clear() }
        listOf(users, sessions, codes).forEach { it.clear() }
        http.createContext("/v1/") { exchange -> synchronized(this) { serve(exchange) } }
        http.createContext("/checkout/") { it.respond(200, "<p>This stand-in takes no payments.</p>", "text/html") }
    }

    private fun serve(exchange: HttpExchange) {
        val route = exchange.requestMethod + " " + exchange.requestURI.path
        val body = exchange.body().let { if (it.isEmpty()) JSONObject() else runCatching { JSONObject(String(it)) }.getOrNull() }
            ?: return exchange.error(400, "invalid_request", "The body is not JSON.")
        when (route) {
            "GET /v1/config" -> return exchange.ok(config())
            "POST /v1/auth/email/start" -> return startEmail(exchange, body, body.optString("email"))
            "POST /v1/auth/email/verify" -> {
                val email = verifyCode(exchange, body, body.optString("email")) ?: return
                val user = users.getOrPut(email) { User(email, startingCredits) }
                val token = UUID.randomUUID().toString().also { sessions[it] = email }
                return exchange.ok(JSONObject().put("sessionToken", token).put("user", user.json()))
            }
            "POST /v1/auth/google" -> return exchange.error(401, "unauthenticated", "This server cannot check Google ID tokens.")
            "POST /v1/ping" -> {
                pings += body
                println("AccountStub: usage ping $body")
                return exchange.respond(204, ByteArray(0))
            }
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = sessions[token]?.let(users::get)
            ?: return exchange.error(401, "unauthenticated", "Sign in again.")
        when (route) {
            "GET /v1/me" -> exchange.ok(user.json())
            "POST /v1/auth/sign-out" -> {
                sessions.remove(token)
                exchange.respond(204, ByteArray(0))
            }
            "DELETE /v1/me" -> {
                users.remove(user.email)
                sessions.values.removeAll { it == user.email }
                exchange.respond(204, ByteArray(0))
            }
            "POST /v1/me/email/start" -> startEmail(exchange, body, "add:" + body.optString("email"))
            "POST /v1/me/email/verify" -> {
                val email = verifyCode(exchange, body, "add:" + body.optString("email")) ?: return
                user.methods += email.removePrefix("add:")
                exchange.ok(user.json())
            }
            "POST /v1/me/google" -> exchange.error(401, "unauthenticated", "This server cannot check Google ID tokens.")
            "POST /v1/ai/translate" -> charge(exchange, user, body) {
                val target = body.optString("target")
                JSONObject().put("translation", "[$target] " + withTerms(body.optString("text"), body.optJSONArray("terms")))
            }
            "POST /v1/ai/explain" -> charge(exchange, user, body) { explain(body) }
            "POST /v1/ai/ocr/page" -> {
                val image = runCatching { Base64.getDecoder().decode(body.optString("image")) }.getOrNull()
                    ?: return exchange.error(400, "image_unreadable", "The image is not base64.")
                val lines = tesseract(image).lines().map { it.trim() }.filter { it.isNotEmpty() }
                if (lines.isEmpty()) return exchange.error(422, "no_text", "No text was found on the page.")
                val target = body.optString("target")
                charge(exchange, user, body, OCR_CREDITS) {
                    JSONObject().put("bubbles", JSONArray(lines.map {
                        JSONObject().put("text", it).put("translation", "[$target] " + withTerms(it, body.optJSONArray("terms")))
                    }))
                }
            }
            "POST /v1/ai/feedback" -> {
                feedback += body.put("email", user.email)
                exchange.respond(204, ByteArray(0))
            }
            "POST /v1/reports" -> {
                val id = UUID.randomUUID().toString()
                reports += body.put("reportId", id).put("email", user.email)
                exchange.ok(JSONObject().put("reportId", id))
            }
            "POST /v1/purchases/google" -> exchange.error(400, "invalid_purchase", "This server takes no Google Play purchases.")
            "POST /v1/purchases/stripe/checkout", "POST /v1/purchases/stripe/subscription/checkout" -> {
                val id = UUID.randomUUID().toString().also { checkouts += it }
                exchange.ok(JSONObject().put("url", "http://${exchange.requestHeaders.getFirst("Host")}/checkout/$id").put("purchaseId", id))
            }
            "POST /v1/purchases/stripe/portal" ->
                exchange.ok(JSONObject().put("url", "http://${exchange.requestHeaders.getFirst("Host")}/checkout/portal"))
            "POST /v1/purchases/stripe/status" ->
                if (body.optString("purchaseId") in checkouts) exchange.ok(JSONObject().put("granted", 0).put("credits", user.credits()))
                else exchange.error(400, "invalid_purchase", "No such checkout.")
            else -> exchange.error(404, "not_found", "No such endpoint: $route.")
        }
    }

    private fun config() = JSONObject()
        .put("allowance", startingCredits)
        .put("ai", JSONObject().put("enabled", true).put("features", JSONArray(listOf("translate", "explain", "ocr")))
            .put("modelVersion", "stub-1")
            .put("levels", JSONArray(LEVELS.map { (id, credits) -> JSONObject().put("id", id).put("modelId", "stub-$id").put("credits", credits) }))
            .put("ocr", JSONObject().put("page", JSONObject().put("credits", OCR_CREDITS))))
        .put("signIn", JSONObject().put("google", true).put("email", true))
        .put("purchases", JSONObject()
            .put("google", JSONObject().put("products", JSONArray().put(JSONObject().put("id", "credits_100").put("credits", 100))))
            .put("stripe", JSONObject()
                .put("products", JSONArray().put(JSONObject().put("id", "credits_100").put("credits", 100).put("amount", 199).put("currency", "usd")))
                .put("plans", JSONArray().put(JSONObject().put("id", "monthly").put("credits", 500).put("amount", 499)
                    .put("currency", "usd").put("interval", "month")))))
        .put("minVersion", JSONObject().put("android", "1.0.0"))
        .apply { release?.let { put("app", JSONObject().put("android", it)) } }

    private fun startEmail(exchange: HttpExchange, body: JSONObject, key: String) {
        val email = body.optString("email").trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) {
            return exchange.error(400, "email_not_allowed", "That is not an email address.")
        }
        val code = (100000..999999).random().toString()
        codes[key] = Code(code)
        println("AccountStub: sign-in code for $email is $code")
        exchange.ok(JSONObject().put("resendAfter", 30))
    }

    /** The email whose code [body] carries, or null once an error is answered. */
    private fun verifyCode(exchange: HttpExchange, body: JSONObject, key: String): String? {
        val pending = codes[key] ?: return null.also { exchange.error(400, "code_expired", "Ask for a new code.") }
        if (pending.code == body.optString("code")) return key.also { codes.remove(key) }
        if (--pending.triesLeft <= 0) {
            codes.remove(key)
            exchange.error(400, "too_many_attempts", "Too many wrong codes.")
        } else {
            exchange.error(400, "code_invalid", "The code is wrong.", "triesLeft" to pending.triesLeft)
        }
        return null
    }

    /** Answers [answer] with what it cost, or insufficient_credits when the balance can't pay. */
    private fun charge(exchange: HttpExchange, user: User, body: JSONObject, price: Int? = null, answer: () -> JSONObject) {
        val cost = price ?: LEVELS.firstOrNull { "stub-${it.first}" == body.optString("model_id", "stub-standard") }?.second
            ?: return exchange.error(400, "invalid_request", "Unknown model.")
        if (user.free < cost) {
            return exchange.error(402, "insufficient_credits", "Not enough credits.", "credits" to user.credits())
        }
        user.free -= cost
        exchange.ok(answer().put("charged", cost).put("credits", user.credits()))
    }

    private fun explain(body: JSONObject): JSONObject {
        val word = body.optString("word")
        val senses = body.optJSONArray("senses") ?: JSONArray()
        val sense = (0 until senses.length()).map { senses.getJSONObject(it) }.let { all -> all.firstOrNull { it.optString("headword") == word } ?: all.firstOrNull() }
        val meaning = sense?.optString("meaning") ?: "a word of “${body.optString("sentence")}”"
        return JSONObject().put("explanation", JSONObject()
            .put("meaning", "[${body.optString("target")}] $word${body.optString("reading").let { if (it.isEmpty()) "" else " ($it)" }}: $meaning")
            .put("nuance", "As used in “${body.optString("sentence")}”.")
            .put("grammar", "")
            .put("gloss", meaning.substringBefore(';'))
            .apply { sense?.let { put("sense", it.optString("id")) } })
    }

    /** [text] with each term that has a translation put in its place. */
    private fun withTerms(text: String, terms: JSONArray?): String =
        (0 until (terms?.length() ?: 0)).map { terms!!.getJSONObject(it) }.fold(text) { out, term ->
            if (term.has("translation")) out.replace(term.optString("text"), term.optString("translation")) else out
        }

    /** The text Debian's tesseract reads on the page [jpeg] (Japanese), one line of the page a line. */
    private fun tesseract(jpeg: ByteArray): String {
        val page = File.createTempFile("page", ".jpg")
        try {
            page.writeBytes(jpeg)
            // One thread: tesseract's OpenMP threads spin, which slows it many times over on a busy machine.
            val process = ProcessBuilder("tesseract", page.path, "stdout", "-l", "jpn")
                .redirectError(ProcessBuilder.Redirect.DISCARD).apply { environment()["OMP_THREAD_LIMIT"] = "1" }.start()
            return process.inputStream.bufferedReader().readText().also { process.waitFor() }
        } finally {
            page.delete()
        }
    }

    private fun User.credits() = JSONObject().put("free", free).put("paid", 0).put("allowance", startingCredits)
        .put("freeResetsAt", LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1).toString() + "T00:00:00Z")

    private fun User.json() = JSONObject().put("email", email).put("createdAt", createdAt).put("credits", credits())
        .put("plan", "free").put("purchaseAccountId", "stub-" + email.hashCode().toUInt())
        .put("methods", JSONArray(methods.map { JSONObject().put("type", "email").put("email", it) }))
        .put("reports", JSONObject().put("enabled", true)).put("aiFeedback", JSONObject().put("enabled", true))

    private fun HttpExchange.ok(json: JSONObject) = respond(200, json.toString())

    /** The account server's error answer; [extra] is one more field of it, as triesLeft or credits. */
    private fun HttpExchange.error(status: Int, code: String, message: String, extra: Pair<String, Any>? = null) =
        respond(status, JSONObject().put("error", JSONObject().put("code", code).put("message", message)
            .apply { extra?.let { (name, value) -> put(name, value) } }).toString())

    private val LEVELS = listOf("standard" to 1, "advanced" to 2)
    private const val OCR_CREDITS = 3
}
