/*
 * Keeps a Supabase Realtime websocket open on the orders table and runs a callback whenever a
 * change event for this store arrives. start launches a loop that calls listen again and again.
 * Each listen opens a new HttpClient and socket, sends a phx_join for the orders topic, starts a
 * heartbeat coroutine and reads text frames until the socket closes. messageRef and heartbeatJob
 * persist across connections, and the finally block in listen cancels the heartbeat and closes the
 * client before the next attempt.
 */
package sk.galderen.kds.realtime

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SupabaseOrdersRealtime(
    private val supabaseUrl: String,
    private val anonKey: String,
    private val accessTokenProvider: () -> String,
    private val storeId: String,
    private val scope: CoroutineScope,
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Supplies the ref for every join and heartbeat. It is never reset on reconnect, so refs keep
     * rising for the life of the object: the first join gets "1", and the first heartbeat gets
     * "2".
     */
    private var messageRef: Int = 1
    private var heartbeatJob: Job? = null

    fun start(onOrdersChanged: suspend () -> Unit): Job =
        scope.launch {
            while (isActive) {
                try {
                    // If the server closes the socket normally, listen returns and the loop
                    // reconnects at once, with no delay.
                    listen(onOrdersChanged)
                } catch (cancelled: CancellationException) {
                    // This catch comes before the Throwable catch, so a cancelled job leaves the
                    // loop instead of sleeping and retrying.
                    break
                } catch (_: Throwable) {
                    // Any other failure, such as a refused connection or a bad frame, waits five
                    // seconds before the next attempt.
                    delay(RECONNECT_DELAY_MS)
                }
            }
        }

    private suspend fun listen(onOrdersChanged: suspend () -> Unit) {
        val token = accessTokenProvider().trim()
        // With a blank token no socket is opened; listen returns after the reconnect delay.
        if (token.isBlank()) {
            delay(RECONNECT_DELAY_MS)
            return
        }

        val wsUrl = buildWebSocketUrl()
        val client = HttpClient { install(WebSockets) }
        try {
            client.webSocket(
                urlString = wsUrl,
                request = {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
            ) {
                send(Frame.Text(buildJoinMessage(nextRef(), token)))

                // The heartbeat runs in the outer scope, not in the socket session, so it would
                // outlive the connection if the finally block did not cancel it. It sends a frame
                // every 25 seconds.
                heartbeatJob = scope.launch {
                    while (isActive) {
                        delay(HEARTBEAT_INTERVAL_MS)
                        send(Frame.Text("""{"topic":"phoenix","event":"heartbeat","payload":{},"ref":"${nextRef()}"}"""))
                    }
                }

                // The loop ends when the server closes the connection. Non-text frames are
                // skipped.
                for (frame in incoming) {
                    if (frame is Frame.Text) {
                        val raw = frame.readText()
                        if (isOrdersChangeEvent(raw)) {
                            onOrdersChanged()
                        }
                    }
                }
            }
        } finally {
            heartbeatJob?.cancel()
            heartbeatJob = null
            client.close()
        }
    }

    private fun buildWebSocketUrl(): String {
        val base = supabaseUrl.trimEnd('/')
            .replace("https://", "wss://")
            .replace("http://", "ws://")
        return "$base/realtime/v1/websocket?apikey=$anonKey&vsn=1.0.0"
    }

    private fun nextRef(): String = (messageRef++).toString()

    private fun buildJoinMessage(ref: String, token: String): String {
        val topic = "realtime:public:orders"
        // Encoding the token as a JSON string escapes any quotes or backslashes before it is
        // spliced into the payload.
        val accessTokenJson = json.encodeToString(String.serializer(), token)
        val payload = """
            {
              "config": {
                "broadcast": { "self": true },
                "presence": { "key": "" },
                "postgres_changes": [
                  {
                    "event": "*",
                    "schema": "public",
                    "table": "orders",
                    "filter": "storeId=eq.$storeId"
                  }
                ]
              },
              "access_token": $accessTokenJson
            }
        """.trimIndent().replace("\n", "").replace(" ", "")
        return """{"topic":"$topic","event":"phx_join","payload":$payload,"ref":"$ref"}"""
    }

    private fun isOrdersChangeEvent(raw: String): Boolean {
        val obj = runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject ?: return false
        val event = obj["event"]?.jsonPrimitive?.contentOrNull ?: return false
        if (event != "postgres_changes") return false
        val payload = obj["payload"]?.jsonObject ?: return false
        // Change fields may sit under payload.data or directly in payload, and both shapes are
        // accepted.
        val data = payload["data"]?.jsonObject ?: payload
        val table = data["table"]?.jsonPrimitive?.contentOrNull ?: return false
        if (table != "orders") return false

        // Ignore records from other stores when payload includes them.
        val record = data["record"]?.jsonObject
        val recordStoreId = record?.get("storeId")?.jsonPrimitive?.contentOrNull
            ?: record?.get("store_id")?.jsonPrimitive?.contentOrNull
        // A frame with no record, or no storeId or store_id field in it, still triggers the
        // callback. Only a known and different store is rejected.
        if (recordStoreId != null && recordStoreId != storeId) return false
        return true
    }

    companion object {
        private const val HEARTBEAT_INTERVAL_MS = 25_000L
        private const val RECONNECT_DELAY_MS = 5_000L
    }
}
