// Stand-in backend: a small working replacement, on this machine, of the three outside services the
// app calls: Supabase Auth (sign-in and refresh tokens), Supabase's REST data (profiles,
// memberships, stores) and Realtime socket (orders changes), and the product's own order server.
// It serves only what the app calls, seeded from stubs/seed.json. Tests start it in-process on a
// free loopback port; the start command (StartApp) does the same.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class StandInBackend(seed: File = File("stubs/seed.json")) {
    private val data = Json.parseToJsonElement(seed.readText()).jsonObject
    val anonKey: String = data.text("anonKey")!!
    private val users = data.rows("users")
    private val tables = listOf("profiles", "memberships", "stores").associateWith { data.rows(it) }
    private val orders = data.rows("orders").map(::withSeedTimes).toMutableList()

    /** Lifetime of access tokens issued from now on; tests shorten it. */
    @Volatile
    var accessTokenSeconds = 3600L
    private val accessTokens = ConcurrentHashMap<String, Pair<String, Long>>() // token -> user id, exp
    private val refreshTokens = ConcurrentHashMap<String, String>() // token -> user id
    private val joined = CopyOnWriteArrayList<WebSocketSession>()

    /** Switches the realtime service off and on: off, it drops its sockets and refuses new ones. */
    @Volatile
    var realtimeUp = true
        set(value) {
            field = value
            if (!value) runBlocking { joined.toList().also { joined.clear() }.forEach { runCatching { it.close() } } }
        }
    private lateinit var server: EmbeddedServer<*, *>
    var url = ""
        private set

    fun start(): StandInBackend {
        server = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
            install(WebSockets)
            intercept(ApplicationCallPipeline.Plugins) {
                if (!realtimeUp && call.request.path().startsWith("/realtime/")) {
                    call.respondText("realtime is down", status = HttpStatusCode.ServiceUnavailable)
                    finish()
                }
            }
            routing {
                post("/auth/v1/token") { token(call) }
                get("/rest/v1/{table}") { rest(call) }
                get("/stores/{storeId}/orders") { listOrders(call) }
                patch("/orders/{id}/status") { updateStatus(call) }
                webSocket("/realtime/v1/websocket") {
                    if (call.request.queryParameters["apikey"] != anonKey) return@webSocket
                    try {
                        for (frame in incoming) if (frame is Frame.Text) realtimeMessage(this, frame.readText())
                    } finally {
                        joined.remove(this)
                    }
                }
            }
        }.start()
        url = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }
        return this
    }

    fun stop() = server.stop(0, 0)

    /** How many sockets have joined the orders channel; tests wait for the app's. */
    val joinedSockets: Int get() = joined.size

    /** Revokes every refresh token issued so far, as signing the user out everywhere would. */
    fun revokeSessions() = refreshTokens.clear()

    /** The seam that adds an order, as the shop's checkout would; joined sockets hear of it. */
    fun addOrder(order: JsonObject) {
        val added = withSeedTimes(order)
        synchronized(orders) { orders.add(added) }
        broadcast("INSERT", added)
    }

    private suspend fun token(call: ApplicationCall) {
        val body = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
        val userId = when (call.request.queryParameters["grant_type"]) {
            "password" -> {
                val email = body?.text("email").orEmpty().trim()
                val password = body?.text("password").orEmpty()
                if (email.isEmpty() || password.isEmpty()) return call.authError("missing email or phone")
                users.find { it.text("email").equals(email, true) && it.text("password") == password }
                    ?.text("id") ?: return call.authError("Invalid login credentials")
            }
            "refresh_token" -> refreshTokens.remove(body?.text("refresh_token").orEmpty())
                ?: return call.authError("Invalid Refresh Token: Refresh Token Not Found")
            else -> return call.authError("unsupported_grant_type")
        }
        val user = users.first { it.text("id") == userId }
        val exp = Instant.now().epochSecond + accessTokenSeconds
        val payload = buildJsonObject {
            put("sub", userId)
            put("email", user.text("email"))
            put("exp", exp)
            put("jti", UUID.randomUUID().toString())
        }
        // The third part is a random UUID, not a signature. A token is accepted only if it is a
        // key in accessTokens, whereas Supabase verifies the JWT's signature.
        val access = listOf("""{"alg":"HS256","typ":"JWT"}""", payload.toString(), UUID.randomUUID().toString())
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = userId to exp
        refreshTokens[refresh] = userId
        call.json(
            HttpStatusCode.OK,
            buildJsonObject {
                put("access_token", access)
                put("refresh_token", refresh)
                put("expires_in", accessTokenSeconds)
                put("user", buildJsonObject { put("id", userId); put("email", user.text("email")) })
            },
        )
    }

    /** The signed-in user of a live access token, or null. */
    private fun userOf(token: String?): String? {
        val (userId, exp) = accessTokens[token?.trim()] ?: return null
        return userId.takeIf { Instant.now().epochSecond < exp }
    }

    private fun bearerUser(call: ApplicationCall): String? =
        userOf(call.request.headers["Authorization"]?.removePrefix("Bearer "))

    /** PostgREST: eq. and in.() filters, select and order=col.asc|desc. */
    private suspend fun rest(call: ApplicationCall) {
        if (call.request.headers["apikey"] != anonKey) {
            return call.error(HttpStatusCode.Unauthorized, "message" to "Invalid API key")
        }
        // A request carrying only the apikey and no live user token gets 401 here, whereas
        // Supabase's REST API serves it under the anon role.
        bearerUser(call) ?: return call.error(HttpStatusCode.Unauthorized, "message" to "JWT expired")
        val table = tables[call.parameters["table"]]
            ?: return call.error(HttpStatusCode.NotFound, "message" to "relation does not exist")
        var rows: List<JsonObject> = synchronized(table) { table.toList() }
        var select: List<String>? = null
        for ((column, values) in call.request.queryParameters.entries()) {
            val value = values.first()
            when {
                column == "select" -> select = value.split(",").takeUnless { value == "*" }
                column == "order" -> {
                    val (by, direction) = value.split(".")
                    // Sorts on each value's text, so numbers order as strings ("10" before "9"),
                    // and missing values come first when ascending and last when descending.
                    // PostgreSQL orders by the column's type and puts nulls last when ascending
                    // and first when descending.
                    rows = rows.sortedBy { it.text(by) }
                    if (direction == "desc") rows = rows.reversed()
                }
                value.startsWith("eq.") -> rows = rows.filter { it.text(column) == value.removePrefix("eq.") }
                value.startsWith("in.(") -> {
                    val allowed = value.removePrefix("in.(").removeSuffix(")").split(",").toSet()
                    rows = rows.filter { it.text(column) in allowed }
                }
                else -> return call.error(HttpStatusCode.BadRequest, "message" to "unsupported filter: $column")
            }
        }
        // select keeps only top-level columns by name. The embedded resources and renamed columns
        // that PostgREST supports are not handled.
        val shown = rows.map { row -> select?.let { keys -> JsonObject(row.filterKeys { it in keys }) } ?: row }
        call.json(HttpStatusCode.OK, kotlinx.serialization.json.JsonArray(shown))
    }

    /** Super admins open every store; others those of a direct or organisation-wide membership. */
    private fun canOpen(userId: String, store: JsonObject): Boolean {
        if (tables.getValue("profiles").any { it.text("id") == userId && it.text("isSuperAdmin") == "true" }) {
            return true
        }
        return tables.getValue("memberships").any {
            it.text("profileId") == userId && it.text("status") == "ACTIVE" &&
                (it.text("storeId") == store.text("id") ||
                    (it.text("storeId") == null && it.text("organizationId") == store.text("organizationId")))
        }
    }

    private suspend fun listOrders(call: ApplicationCall) {
        val userId = bearerUser(call) ?: return call.unauthorized()
        val storeId = call.parameters["storeId"]
        val store = tables.getValue("stores").find { it.text("id") == storeId }
            ?: return call.error(HttpStatusCode.NotFound, "error" to "Not Found", "message" to "Predajňa neexistuje")
        if (!canOpen(userId, store)) {
            return call.error(HttpStatusCode.Forbidden, "error" to "Forbidden", "message" to "Forbidden")
        }
        val status = call.request.queryParameters["status"]
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 100
        val found = synchronized(orders) {
            orders.filter { it.text("storeId") == storeId && (status == null || it.text("status") == status) }
        }.sortedBy { it.text("placedAt") }.take(limit)
        call.json(
            HttpStatusCode.OK,
            buildJsonObject {
                put("storeId", storeId)
                put("status", status?.let(::JsonPrimitive) ?: JsonNull)
                put("orders", kotlinx.serialization.json.JsonArray(found))
            },
        )
    }

    /** One step at a time: CONFIRMED -> PREPARING -> READY -> COMPLETED, stamping the step's time. */
    private suspend fun updateStatus(call: ApplicationCall) {
        val userId = bearerUser(call) ?: return call.unauthorized()
        val id = call.parameters["id"]
        val target = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject.text("status") }.getOrNull()
        val (status, body) = synchronized(orders) {
            val index = orders.indexOfFirst { it.text("id") == id }
            if (index < 0) return@synchronized HttpStatusCode.NotFound to fields("message" to "Objednávka neexistuje")
            val order = orders[index]
            val store = tables.getValue("stores").first { it.text("id") == order.text("storeId") }
            if (!canOpen(userId, store)) return@synchronized HttpStatusCode.Forbidden to fields("message" to "Forbidden")
            val step = STEPS[order.text("status")]
            if (step == null || step.first != target) {
                return@synchronized HttpStatusCode.Conflict to fields(
                    "message" to "Objednávka #${order.text("orderNumber")} je v stave ${order.text("status")}, " +
                        "zmena na $target nie je možná",
                )
            }
            orders[index] = JsonObject(order + mapOf("status" to JsonPrimitive(target), step.second to JsonPrimitive(now())))
            HttpStatusCode.OK to orders[index]
        }
        if (status == HttpStatusCode.OK) {
            broadcast("UPDATE", body)
            return call.json(status, body)
        }
        call.json(status, JsonObject(fields("error" to status.description) + body))
    }

    /** Phoenix channel messages: phx_join (with a live access token) and heartbeat. */
    private suspend fun realtimeMessage(socket: WebSocketSession, raw: String) {
        val message = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return
        val status = when (message.text("event")) {
            "phx_join" -> {
                val token = message["payload"]?.jsonObject?.text("access_token")
                // Only the access token in the payload is checked. The join's topic and its
                // postgres_changes filters are not recorded.
                if (userOf(token) != null) "ok".also { joined.addIfAbsent(socket) } else "error"
            }
            "heartbeat" -> "ok"
            else -> return
        }
        val reply = buildJsonObject {
            put("topic", message.text("topic"))
            put("event", "phx_reply")
            put("payload", buildJsonObject { put("status", status); put("response", buildJsonObject {}) })
            put("ref", message.text("ref"))
        }
        socket.send(Frame.Text(reply.toString()))
    }

    private fun broadcast(type: String, record: JsonObject) {
        if (!realtimeUp) return
        val event = buildJsonObject {
            put("topic", "realtime:public:orders")
            put("event", "postgres_changes")
            put(
                "payload",
                buildJsonObject {
                    put(
                        "data",
                        buildJsonObject {
                            put("schema", "public")
                            put("table", "orders")
                            put("type", type)
                            put("commit_timestamp", now())
                            put("record", record)
                        },
                    )
                },
            )
            put("ref", JsonNull)
        }.toString()
        // Every joined socket gets every order insert and update, whatever it joined with, whereas
        // Supabase Realtime sends only the changes that match a subscription's filters.
        runBlocking { joined.forEach { runCatching { it.send(Frame.Text(event)) } } }
    }

    private suspend fun ApplicationCall.json(status: HttpStatusCode, body: JsonElement) =
        respondText(body.toString(), ContentType.Application.Json, status)

    private suspend fun ApplicationCall.error(status: HttpStatusCode, vararg pairs: Pair<String, String>) =
        json(status, fields(*pairs))

    private suspend fun ApplicationCall.authError(description: String) =
        error(HttpStatusCode.BadRequest, "error" to "invalid_grant", "error_description" to description)

    private suspend fun ApplicationCall.unauthorized() =
        error(HttpStatusCode.Unauthorized, "error" to "Unauthorized", "message" to "jwt expired or missing")

    companion object {
        private val STEPS = mapOf(
            "CONFIRMED" to ("PREPARING" to "preparingAt"),
            "PREPARING" to ("READY" to "readyAt"),
            "READY" to ("COMPLETED" to "completedAt"),
        )

        private fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

        /** Seed times such as "-15m" are taken as that many minutes before now. */
        private fun withSeedTimes(order: JsonObject) = JsonObject(
            order.mapValues { (key, value) ->
                val minutes = (value as? JsonPrimitive)?.contentOrNull?.let { Regex("-(\\d+)m").matchEntire(it) }
                if (key.endsWith("At") && minutes != null) {
                    JsonPrimitive(
                        Instant.now().truncatedTo(ChronoUnit.SECONDS)
                            .minus(minutes.groupValues[1].toLong(), ChronoUnit.MINUTES).toString(),
                    )
                } else {
                    value
                }
            },
        )

        private fun fields(vararg pairs: Pair<String, String>) =
            JsonObject(pairs.associate { it.first to JsonPrimitive(it.second) })

        private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

        private fun JsonObject.rows(key: String) = getValue(key).jsonArray.map { it.jsonObject }.toMutableList()
    }
}
