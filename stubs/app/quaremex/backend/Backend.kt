// Stands in for the app's backend, the server behind network/LoginService and network/QuaremexService, and for
// the Firebase Functions callables: an HTTP server on 127.0.0.1 that keeps users and tokens, tags, templates,
// template JSON, orders, sub-templates, counters, premium, promo codes, referral points, FCM tokens, template
// purchases and callable calls in memory, seeded from stubs/backend/seed.json, and serves the media files
// beside it (stubs/backend/media). Answers are JSON; errors are non-2xx answers with the message as plain text.
package app.quaremex.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class Backend(private val seedFile: File = File(System.getProperty("backend.seed") ?: "stubs/backend/seed.json")) {

    private class HttpError(val code: Int, message: String) : Exception(message)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null

    private lateinit var seed: JsonObject
    private val tags = LinkedHashMap<String, JsonObject>()
    private val templates = LinkedHashMap<String, JsonObject>()
    private val users = LinkedHashMap<String, JsonObject>()            // by Firebase uid
    private val tokens = HashMap<String, Pair<String, Long>>()         // token -> (uid, expiry)
    private val likedBy = HashMap<String, MutableSet<String>>()        // template id -> uids
    private val usedPromos = HashSet<String>()                         // "<uid>/<code>"
    private val purchaseTokens = HashMap<String, String>()             // purchase token -> uid
    private val fcmTokens = HashMap<String, String>()                  // uid -> FCM token
    private val shares = ArrayList<JsonObject>()
    private val templatePurchases = ArrayList<JsonObject>()
    private val callables = LinkedHashMap<String, MutableList<JsonElement>>()

    /** The root the app uses as its backend base, e.g. http://127.0.0.1:PORT/api/v1/ */
    val baseUrl: String get() = "${root()}api/v1/"

    /** The FCM token the app uploaded for a user (by Firebase uid). */
    @Synchronized
    fun fcmToken(uid: String): String? = fcmTokens[uid]

    /** The data of each Functions callable call received, by callable name (leads, events). */
    val functionCalls: Map<String, List<JsonElement>> @Synchronized get() = callables.mapValues { it.value.toList() }

    fun start(port: Int = 0): Backend {
        load()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    /** Makes the user with [uid] a developer (isDev 1), as the real backend's admins do; for tests. */
    @Synchronized
    fun setDeveloper(uid: String) {
        users[uid]?.addProperty("isDev", 1)
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun root() = "http://127.0.0.1:${server!!.address.port}/"

    private fun load() {
        seed = gson.fromJson(seedFile.readText(), JsonObject::class.java)
        listOf(tags, templates, users, tokens, likedBy, purchaseTokens, fcmTokens, callables).forEach { it.clear() }
        listOf(usedPromos, shares, templatePurchases).forEach { it.clear() }
        seed.getAsJsonArray("tags").forEach { tags[it.asJsonObject["id"].asString] = it.asJsonObject }
        seed.getAsJsonArray("templates").forEach { templates[it.asJsonObject["id"].asString] = it.asJsonObject }
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            when {
                path.startsWith("/media/") -> sendFile(ex, path.removePrefix("/media/"))
                path.startsWith("/functions/") -> send(ex, 200, callable(path.removePrefix("/functions/"), body))
                path.startsWith("/api/v1/") -> send(ex, 200, api(ex, path.removePrefix("/api/v1/"), body))
                else -> throw HttpError(404, "Not found")
            }
        } catch (e: HttpError) {
            sendText(ex, e.code, e.message ?: "")
        } catch (e: Exception) {
            sendText(ex, 400, "Bad request: $e")
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, path: String, body: String): JsonElement {
        val method = ex.requestMethod
        val parts = path.split("/")
        // calls without a token
        when ("$method ${parts[0]}") {
            "POST login" -> return login(form(body)["uid"] ?: "")
            "GET init-tags" -> return allTags()
            "GET init-templates" -> return JsonArray().apply { templates.values.filter { !isSub(it) }.forEach { add(listTemplate(it)) } }
        }
        val user = authenticate(ex)
        return when ("$method ${parts[0]}") {
            "POST update-user" -> updateUser(user, form(body))
            "POST fcm-token" -> { fcmTokens[uid(user)] = form(body)["token"] ?: ""; ok() }
            "POST set-premium" -> setPremium(user, form(body))
            "POST apply-promo" -> applyPromo(user, form(body)["promo"] ?: "", System.currentTimeMillis())
            "POST redeem-referral-points" -> redeem(user, body)
            "GET tags" -> if (parts.size > 1) JsonArray().apply { add(tag(parts[1])) } else allTags()
            "GET tags-order" -> orders(seed.getAsJsonArray("tagsOrder").map { tag(it.asString) })
            "GET templates-order" -> {
                val byTag = parts.getOrNull(1)?.let { tag(it) }
                orders(templates.values.filter { !isSub(it) && (byTag == null || hasTag(it, byTag)) })
            }
            "GET sub-templates" -> orders(templates.values.filter { isSub(it) })
            "GET template-json" -> templateJson(parts.getOrNull(1) ?: "")
            "POST templates" -> count(user, template(parts.getOrNull(1) ?: ""), parts.getOrNull(2), form(body))
            "POST quaremex" -> action(user, gson.fromJson(body, JsonObject::class.java) ?: JsonObject())
            else -> throw HttpError(404, "Not found")
        }
    }

    // ---- users and tokens

    private fun login(uid: String): JsonObject {
        if (uid.isBlank()) throw HttpError(400, "uid is required")
        val user = users.getOrPut(uid) {
            JsonObject().apply {
                addProperty("id", UUID.randomUUID().toString().replace("-", "").take(24))
                addProperty("uid", uid)
                addProperty("totalPoints", 0)
                addProperty("isDev", 0)
                addProperty("isUpdateRequired", true)
                add("purchases", JsonArray())
            }
        }
        val token = UUID.randomUUID().toString()
        val expiry = System.currentTimeMillis() + 30L * DAY
        tokens[token] = uid to expiry
        return JsonObject().apply {
            addProperty("token", token)
            addProperty("tokenExpiry", expiry)
            add("user", user.deepCopy())
        }
    }

    private fun authenticate(ex: HttpExchange): JsonObject {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val (uid, expiry) = tokens[token] ?: throw HttpError(401, "Unknown token")
        if (expiry < System.currentTimeMillis()) throw HttpError(401, "Token expired")
        return users[uid] ?: throw HttpError(401, "Unknown user")
    }

    private fun uid(user: JsonObject) = user["uid"].asString

    private fun checkSameUser(user: JsonObject, key: String, value: String?) {
        if (value != user[key].asString) {
            throw if (users.values.none { it[key]?.asString == value }) HttpError(404, "Unknown user")
            else HttpError(403, "Not your user")
        }
    }

    private fun updateUser(user: JsonObject, f: Map<String, String>): JsonObject {
        checkSameUser(user, "uid", f["uid"])
        listOf("email", "name", "phoneNo", "providerId", "photoUrl").forEach { k -> f[k]?.let { user.addProperty(k, it) } }
        user.addProperty("isUpdateRequired", false)
        val referrer = f["referredBy"]?.takeIf { it.isNotBlank() && it != uid(user) && !user.has("referredBy") }
        if (referrer != null) {
            user.addProperty("referredBy", referrer)
            users[referrer]?.let { it.addProperty("totalPoints", it["totalPoints"].asInt + seed["pointsPerReferral"].asInt) }
        }
        return user.deepCopy()
    }

    /** Premium until max(now, current expiry) + millis. */
    private fun extendPremium(user: JsonObject, millis: Long, kind: String, from: Long = System.currentTimeMillis()) {
        val current = user.getAsJsonObject("subscription")?.get("expiryTimeMillis")?.asLong ?: 0
        user.add("subscription", JsonObject().apply {
            addProperty("expiryTimeMillis", maxOf(from, current) + millis)
            addProperty("kind", kind)
        })
    }

    private fun setPremium(user: JsonObject, f: Map<String, String>): JsonObject {
        checkSameUser(user, "uid", f["uid"])
        val purchaseToken = f["purchaseToken"]?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "purchaseToken is required")
        val period = seed.getAsJsonObject("subscriptions")[f["subscriptionId"] ?: ""]?.asLong
            ?: throw HttpError(400, "Unknown subscription")
        when (purchaseTokens[purchaseToken]) {
            null -> { purchaseTokens[purchaseToken] = uid(user); extendPremium(user, period, "SUBSCRIPTION") }
            uid(user) -> Unit    // already applied
            else -> throw HttpError(403, "Purchase belongs to another user")
        }
        return user.deepCopy()
    }

    private fun applyPromo(user: JsonObject, code: String, from: Long): JsonObject {
        val days = seed.getAsJsonObject("promoCodes")[code.trim().uppercase()]?.asLong ?: throw HttpError(400, "Invalid promo code")
        if (!usedPromos.add("${uid(user)}/${code.trim().uppercase()}")) throw HttpError(400, "Promo code already used")
        extendPremium(user, days * DAY, "PROMO", from)
        return user.deepCopy()
    }

    /** No body: 10 points from now. Body {"user_id", "points", "start_time"}. */
    private fun redeem(user: JsonObject, body: String): JsonObject {
        val req = if (body.isBlank()) JsonObject() else gson.fromJson(body, JsonObject::class.java)
        req["user_id"]?.let { checkSameUser(user, "id", it.asString) }
        val start = req["start_time"]?.asLong ?: System.currentTimeMillis()
        val n = req["points"]?.asInt ?: 10
        if (n < 10 || n > user["totalPoints"].asInt) throw HttpError(400, "Not enough points")
        user.addProperty("totalPoints", user["totalPoints"].asInt - n)
        extendPremium(user, n / 10 * seed["daysPer10Points"].asLong * DAY, "REFERRAL", start)
        return user.deepCopy()
    }

    // ---- tags and templates

    private fun tag(id: String) = tags[id] ?: throw HttpError(404, "Unknown tag $id")

    private fun template(id: String) = templates[id] ?: throw HttpError(404, "Unknown template $id")

    private fun allTags() = JsonArray().apply { tags.values.forEach { add(it) } }

    private fun orders(items: List<JsonObject>) = JsonArray().apply {
        items.forEach { add(JsonObject().apply { add("id", it["id"]); add("updatedAt", it["updatedAt"]) }) }
    }

    private fun hasTag(t: JsonObject, tag: JsonObject) = t.getAsJsonArray("tags").contains(tag["id"])

    private fun isSub(t: JsonObject) = hasTag(t, tag(SUB_TEMPLATE_TAG))

    private fun templateJson(jsonId: String) =
        templates.values.map { it.getAsJsonObject("templateJson") }.firstOrNull { it["id"].asString == jsonId }
            ?: throw HttpError(404, "Unknown template json $jsonId")

    /** The template without its JSON document; "tags" as [{id, updatedAt}]. */
    private fun baseTemplate(t: JsonObject) = t.deepCopy().apply {
        remove("templateJson")
        add("tags", orders(getAsJsonArray("tags").map { tag(it.asString) }))
        add("totalLikes", JsonPrimitive((t["totalLikes"]?.asInt ?: 0) + (likedBy[t["id"].asString]?.size ?: 0)))
    }

    /** List answers: "templateJson" is [{id}], "purchase" the JSON text. */
    private fun listTemplate(t: JsonObject) = baseTemplate(t).apply {
        add("templateJson", JsonArray().apply { add(JsonObject().apply { add("id", t.getAsJsonObject("templateJson")["id"]) }) })
        remove("purchase")?.let { addProperty("purchase", it.toString()) }
    }

    private fun count(user: JsonObject, t: JsonObject, what: String?, f: Map<String, String>): JsonObject {
        when (what) {
            "view" -> t.addProperty("totalViews", (t["totalViews"]?.asInt ?: 0) + 1)
            "share" -> {
                t.addProperty("totalShares", (t["totalShares"]?.asInt ?: 0) + 1)
                shares.add(JsonObject().apply { add("template_id", t["id"]); addProperty("platform", f["platform"]); addProperty("uid", uid(user)) })
            }
            "like" -> likedBy.getOrPut(t["id"].asString) { HashSet() }.let { if (f["unlike"] == "true") it.remove(uid(user)) else it.add(uid(user)) }
            else -> throw HttpError(404, "Not found")
        }
        return baseTemplate(t).apply { remove("purchase") }
    }

    private fun action(user: JsonObject, req: JsonObject): JsonObject = when (req["action"]?.asString) {
        "get-template" -> {
            val t = template(req["template_id"]?.asString ?: "")
            val doc = t.getAsJsonObject("templateJson")
            JsonObject().apply {
                add("template", baseTemplate(t).apply {
                    add("templateJson", if (req["populateTemplateJson"]?.asBoolean == true) doc.deepCopy()
                    else JsonObject().apply { add("id", doc["id"]) })
                })
            }
        }
        "get-user" -> JsonObject().apply { add("user", user.deepCopy()) }
        "log-template-purchase" -> {
            val t = template(req["template_id"]?.asString ?: "")
            if (req["purchaseToken"]?.asString.isNullOrBlank()) throw HttpError(400, "purchaseToken is required")
            val payloadUid = try {
                gson.fromJson(req["developerPayload"]?.asString, JsonObject::class.java)?.get("uid")?.asString
            } catch (e: Exception) { null }
            if (!payloadUid.isNullOrEmpty()) checkSameUser(user, "uid", payloadUid)
            templatePurchases.add(req.deepCopy().apply { addProperty("uid", uid(user)) })
            val bought = user.getAsJsonArray("purchases")
            if (!bought.contains(t["id"])) bought.add(t["id"])
            JsonObject().apply { addProperty("ok", true); add("purchases", bought.deepCopy()) }
        }
        else -> throw HttpError(400, "Unknown action")
    }

    // ---- Firebase Functions callables: POST /functions/<name> with {"data": ..}, answered {"result": ..}

    private fun callable(name: String, body: String): JsonObject {
        val data = gson.fromJson(body, JsonObject::class.java)?.get("data") ?: throw HttpError(400, "data is required")
        callables.getOrPut(name) { ArrayList() }.add(data)
        // Every name gets the same {"ok": true} result here, and the data is only recorded; a
        // deployed Firebase callable instead runs the named function and returns that function's
        // result.
        return JsonObject().apply { add("result", JsonObject().apply { addProperty("ok", true) }) }
    }

    // ---- HTTP

    private fun ok() = JsonObject().apply { addProperty("ok", true) }

    private fun form(body: String): Map<String, String> = body.split("&").filter { it.contains("=") }.associate {
        val (k, v) = it.split("=", limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun send(ex: HttpExchange, code: Int, answer: JsonElement) {
        val bytes = gson.toJson(answer).replace("{base}", root()).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun sendText(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun sendFile(ex: HttpExchange, name: String) {
        val file = File(seedFile.absoluteFile.parentFile, "media/$name")
        if (name.contains("/") || name.contains("..") || !file.isFile) throw HttpError(404, "No media $name")
        val type = mapOf("png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "mp4" to "video/mp4")
        ex.responseHeaders.set("Content-Type", type[file.extension] ?: "application/octet-stream")
        ex.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(ex.responseBody) }
    }

    companion object {
        private const val DAY = 24L * 3600 * 1000
        private const val SUB_TEMPLATE_TAG = "5d2db42a83ed63101e37df62"

        /** Starts the stand-in: args [port [seed file]]; prints the base URL and runs until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = Backend(args.getOrNull(1)?.let { File(it) } ?: File(System.getProperty("backend.seed") ?: "stubs/backend/seed.json"))
                .start(args.getOrNull(0)?.toInt() ?: 0)
            println("Backend stand-in running: base URL ${backend.baseUrl}")
        }
    }
}
