package sk.galderen.kds

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.rules.ExternalResource
import sk.galderen.kds.api.OrderApiClient
import sk.galderen.kds.api.OrderStatus
import sk.galderen.kds.auth.AuthSession
import sk.galderen.kds.auth.SupabaseAuthClient
import sk.galderen.kds.config.KdsConfig
import stubs.StandInBackend

/**
 * Starts the stand-in backend on a free loopback port and points the app's settings at it. Use it
 * as the outer rule, so the settings are written before the activity starts.
 */
class StandInRule : ExternalResource() {
    lateinit var backend: StandInBackend

    public override fun before() {
        // start picks a free loopback port, and backend.url carries that port into the settings.
        backend = StandInBackend().start()
        // This must be set before createPlatformSettings, which reads it.
        KdsAppContextHolder.context = ApplicationProvider.getApplicationContext()
        createPlatformSettings().apply {
            // The auth and order APIs share the backend's one URL.
            putString(KdsConfig.KEY_SUPABASE_URL, backend.url)
            putString(KdsConfig.KEY_API_BASE_URL, backend.url)
            putString(KdsConfig.KEY_SUPABASE_ANON_KEY, backend.anonKey)
        }
    }

    public override fun after() = backend.stop()
}

/** Waits, up to 10 s, for a node with this text: answers from the stand-in arrive on other threads. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * The login screen must be showing; the fields are found by their labels.
 */
fun ComposeTestRule.signIn(email: String, password: String) {
    onNodeWithText("E-mail staff účtu").performTextInput(email)
    onNodeWithText("Heslo").performTextInput(password)
    onNodeWithText("Prihlásiť sa").performClick()
}

/** Signs in as Anna, taps Centrum in the store list and waits for its board. */
fun ComposeTestRule.openCentrumAsAnna() {
    signIn("anna@box66.test", "anna-heslo")
    waitForText("Centrum · Nitra")
    onNodeWithText("Centrum · Nitra").performClick()
    // #101 appears only after the board has loaded its orders.
    waitForText("#101")
}

/** Another tablet, signed in as the super admin, moves an order on the stand-in. */
fun StandInBackend.changeOrder(orderId: String, vararg steps: OrderStatus) = asAdmin { api ->
    steps.forEach { api.updateOrderStatus(orderId, it) }
}

/** The order's status as the stand-in holds it, or null once it has left the kitchen statuses. */
fun StandInBackend.statusOf(orderId: String, storeId: String = "s-centrum"): OrderStatus? = asAdmin { api ->
    listOf(OrderStatus.CONFIRMED, OrderStatus.PREPARING, OrderStatus.READY, OrderStatus.COMPLETED)
        .firstOrNull { status -> api.listOrders(storeId, status).orders.any { it.id == orderId } }
}

/** Signs in on the stand-in as the app does, and hands back the session. */
suspend fun StandInBackend.signIn(email: String, password: String): AuthSession {
    // A separate client with the app's URL and key, so the session is the same kind the app gets.
    val auth = SupabaseAuthClient(url, anonKey)
    // The client is closed even when sign-in throws.
    return try { auth.signIn(email, password) } finally { auth.close() }
}

/**
 * Signs in afresh on every call, so admin actions never depend on the app's session or its token
 * lifetime.
 */
private fun <T> StandInBackend.asAdmin(block: suspend (OrderApiClient) -> T): T = runBlocking {
    val api = OrderApiClient(url, signIn("admin@box66.test", "admin-heslo").accessToken)
    try { block(api) } finally { api.close() }
}

/** A new takeaway order, just confirmed, as the shop's checkout sends it to the stand-in. */
fun newOrder(number: Int, storeId: String): JsonObject = Json.parseToJsonElement(
    """{"id": "o-$number", "orderNumber": $number, "storeId": "$storeId", "type": "TAKEAWAY",
    "status": "CONFIRMED", "paymentStatus": "PAID", "subtotal": "3.20", "taxTotal": "0.00",
    "discountTotal": "0.00", "deliveryFee": "0.00", "total": "3.20", "currency": "EUR",
    "placedAt": "-0m", "confirmedAt": "-0m", "items": [{"id": "i-$number", "nameSnapshot": "Hranolky",
    "unitPrice": "3.20", "quantity": 1, "lineTotal": "3.20"}]}""",
).jsonObject
