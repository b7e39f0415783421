/*
 * Wraps the HTTP calls a kitchen display needs: listing a store's orders by status and changing
 * one order's status, each sent with the caller's bearer token. Any non-success response becomes
 * an ApiException whose text comes from readErrorMessage. That method reads the body, tries to
 * decode it as an ErrorResponse for parseError, and otherwise falls back to the raw text or a
 * status-based message. One Json configuration serves both the client's content negotiation and
 * that manual error decoding. toKdsErrorMessage then maps any Throwable, including network
 * failures, to the text shown to staff.
 */
package sk.galderen.kds.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import sk.galderen.kds.model.kitchenSort

class OrderApiClient(
    private val baseUrl: String,
    private val accessToken: String? = null,
) {
    /**
     * Unknown server fields are ignored on decode, and properties left at their defaults are still
     * written into request bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
    }
    /**
     * The client belongs to this instance and stays open until close is called.
     */
    private val client = HttpClient {
        install(ContentNegotiation) {
            json(json)
        }
    }

    /**
     * The three requests run one after another, and the first failure throws, so no partial result
     * is returned. The pair holds the kitchen queue first and the ready list second.
     */
    suspend fun listKitchenOrders(storeId: String): Pair<List<OrderResponse>, List<OrderResponse>> {
        val confirmed = listOrders(storeId, OrderStatus.CONFIRMED)
        val preparing = listOrders(storeId, OrderStatus.PREPARING)
        val ready = listOrders(storeId, OrderStatus.READY)

        // distinctBy keeps the first occurrence, so an order returned under both CONFIRMED and
        // PREPARING keeps its CONFIRMED copy.
        val kitchen = (confirmed.orders + preparing.orders)
            .distinctBy { it.id }
            .sortedWith(::kitchenSort)

        // Ready orders are sorted by placedAt, earliest first.
        return kitchen to ready.orders.sortedBy { it.placedAt }
    }

    suspend fun listOrders(storeId: String, status: OrderStatus): OrderListResponse {
        val response = client.get("$baseUrl/stores/$storeId/orders") {
            // Throws before anything is sent if no usable token is set.
            applyStaffAuth()
            parameter("status", status.name)
            // Each status is capped at 100 orders per call.
            parameter("limit", 100)
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        throw ApiException(response.readErrorMessage())
    }

    suspend fun updateOrderStatus(orderId: String, status: OrderStatus): OrderResponse {
        val response = client.patch("$baseUrl/orders/$orderId/status") {
            contentType(ContentType.Application.Json)
            applyStaffAuth()
            setBody(UpdateOrderStatusRequest(status = status))
        }
        if (response.status.isSuccess()) {
            return response.body()
        }
        throw ApiException(response.readErrorMessage())
    }

    fun close() {
        client.close()
    }

    private fun HttpRequestBuilder.applyStaffAuth() {
        // A null, empty or whitespace-only token all take the throwing path, and a valid token is
        // trimmed before use.
        val token = accessToken?.trim().orEmpty()
        if (token.isNotBlank()) {
            header(HttpHeaders.Authorization, "Bearer $token")
            return
        }
        throw ApiException("Chýba prihlásenie")
    }

    private suspend fun HttpResponse.readErrorMessage(): String {
        // A failure to read the body is treated the same as an empty body.
        val raw = runCatching { bodyAsText() }.getOrDefault("")
        if (raw.isBlank()) {
            // With no body, the message depends on the status alone; for example, 503 yields the
            // server-error text with "(503)".
            return when {
                status == HttpStatusCode.Unauthorized -> "Neplatné prihlásenie — odhláste sa a prihláste znova"
                status == HttpStatusCode.Forbidden -> "Nemáte prístup k tejto predajni"
                status == HttpStatusCode.NotFound -> "Server nenašiel požadované dáta"
                status.value in 500..599 -> "Chyba servera (${status.value})"
                else -> status.description
            }
        }

        return runCatching {
            parseError(json.decodeFromString<ErrorResponse>(raw))
        }.getOrElse {
            // For a non-JSON body, such as an HTML error page, the trimmed text is cut to 240
            // characters.
            raw.trim().take(240).ifBlank { status.description }
        }
    }
}

/**
 * ApiException messages pass through unchanged. Other messages are matched by substring to known
 * connection and body-read failures, and anything else shows its own message, or the fallback if
 * that message is blank.
 */
fun Throwable.toKdsErrorMessage(fallback: String): String {
    val raw = message ?: ""
    return when {
        this is ApiException ->
            message ?: fallback
        raw.contains("Connection refused", ignoreCase = true) ||
            raw.contains("getsockopt", ignoreCase = true) ||
            raw.contains("Failed to connect", ignoreCase = true) ||
            raw.contains("Unable to resolve host", ignoreCase = true) ||
            raw.contains("UnknownHostException", ignoreCase = true) ->
            "Order server nedostupný — skontrolujte internet alebo kontaktujte podporu Tavira"
        raw.contains("SourceByteReadChannel", ignoreCase = true) ||
            raw.contains("Expected response body", ignoreCase = true) ->
            "Server vrátil neočakávanú odpoveď — reštartujte backend a skúste znova"
        else -> raw.ifBlank { fallback }
    }
}

private fun parseError(error: ErrorResponse): String {
    // message is preferred, then the error field, then a generic text. Any of the listed
    // auth-related substrings replaces the text with a single re-login message.
    val raw = error.message.ifBlank { error.error }.ifBlank { "Chyba servera" }
    return when {
        raw.contains("jwt", ignoreCase = true) ||
            raw.contains("Unauthorized", ignoreCase = true) ||
            raw.contains("Forbidden", ignoreCase = true) ->
            "Nemáte oprávnenie k tejto predajni alebo relácia vypršala — odhláste sa a prihláste znova"
        else -> raw
    }
}
